public final class UrlParser {

	private boolean secure, parsed;
	private String host, subdomain, path, url;


	public UrlParser(String url){
		this.url = url;
		this.parsed = false;
	}


	private static String stripPrefix(String url, String prefix){
		if(url.startsWith(prefix)) url = url.substring(prefix.length());
		return url;
	}

	private void parse(){
		if(parsed) return;
		secure = url.startsWith("https://");
		String tempUrl = url;
		// Removes the scheme; secure was set from the original URL before this.
		tempUrl = stripPrefix(tempUrl, "http://");
		tempUrl = stripPrefix(tempUrl, "https://");
		// Only the literal "www" is removed; the dot after it stays and makes first zero, so no
		// subdomain is set.
		tempUrl = stripPrefix(tempUrl, "www");
		// parse subdomain, from the host part alone
		int slash = tempUrl.indexOf("/");
		String hostPart = slash == -1 ? tempUrl : tempUrl.substring(0, slash);
		int first = hostPart.indexOf(".");
		// A bare domain such as "example.com" has no subdomain: it reads as ".example.com", as
		// "www.example.com" does.
		if(first > 0 && hostPart.indexOf(".", first + 1) == -1){
			tempUrl = "." + tempUrl;
			first = 0;
		}
		// Text before the first dot is the subdomain; the host keeps the leading dot.
		subdomain = first <= 0 ? null : tempUrl.substring(0, first);
		if(first > 0) tempUrl = tempUrl.substring(first);

		// parse host
		int lastSlashPos = tempUrl.indexOf("/");
		host = lastSlashPos == -1 ? tempUrl : tempUrl.substring(0, lastSlashPos);
		// The port is no part of the host, so a Domain attribute can match it.
		if(host.indexOf(':') >= 0) host = host.substring(0, host.indexOf(':'));
		if(lastSlashPos > 0) tempUrl = tempUrl.substring(lastSlashPos);

		// parse path
		if(lastSlashPos == -1){
			path = "/";
		}else{
			// The path ends at the last slash, so a trailing file name is dropped. Example:
			// "/a/b.html" gives "/a/".
			lastSlashPos = StringTable.lastIndexOf(tempUrl, '/', 0, tempUrl.length() - 1);
			path = lastSlashPos <= 0 ? "/" : tempUrl.substring(0, lastSlashPos + 1);
		}
		parsed = true;
	}


	public final boolean isSecure(){
		parse();
		return secure;
	}

	public final String getHost(){
		parse();
		return host;
	}


	public final String getSubdomain(){
		parse();
		return subdomain;
	}

	public final String getPath(){
		parse();
		return path;
	}


}
