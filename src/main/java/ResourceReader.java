/*
 * Reads resources packed into numbered blocks kept as classpath files named from "RP", the block
 * number and ".rp". In every id, the bits above the lowest ten select the block, and the low ten
 * bits select a resource within it. loadBlock reads a block header into sizes, a
 * one-byte-per-resource index and the block bytes; a resource's offset is the sum of the sizes
 * before it. When compressed is false, a resource is read from its own "part" file instead. The
 * current block number is static, so it is shared by every instance.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceReader implements Readiness
{	
	/**
	 * -1 means no block is loaded; reset and readIndex change it as well as loadBlock.
	 */
	private static int currentBlock = -1;

	private boolean                 hasIndex; // when set, the block data is read along with the index
	private boolean                 compressed; // when set, resources are taken from the block data

	/**
	 * Indexed by the low ten bits of an id.
	 */
	private int[]                   sizes; // sizes of resources in current block
	private byte[]                  blockData;
	private byte[]                  indexData;
	private static StringBuffer     pathBuilder = new StringBuffer( 8 );

	/**
	 * Creates the image of the given resource.
	 */
	public final Image getImage(int id, byte[] palette){
		loadBlock(id);
		// Example: id 0x805 reads block 2, resource 5.
		id &= 0x3ff;
		byte[] block = getBlockBytes(id);
		int offset = offsetOf(id);
		return ResourceLoader.createImage(block, offset, sizes[id]);
	}


	public final byte[] getBytes(int index){
		loadBlock(index);
		index &= 0x3ff;
		ResourceLoader.releaseMemory();
		byte[] result = new byte[sizes[index]];
		if(compressed){
			System.arraycopy(blockData, offsetOf(index), result, 0, result.length);
		}else{
			// Path combines currentBlock and the resource index with "part".
			DataInputStream part = openResource(buildPath(currentBlock, index));
			try{
				part.readFully(result, 0, result.length);
			}catch(Exception e){
				// Read failures surface as RuntimeException carrying the original message.
				throw new RuntimeException(e.toString());
			}finally{
				try{ part.close(); }catch(Exception e){ }
			}
		}
		return result;
	}


	public final DataInputStream getStream(int index){
		loadBlock(index);
		return ResourceLoader.streamOf(getBlockBytes(index &= 0x3ff), offsetOf(index), sizes[index]);
	}

	/**
	 * Offset of a resource inside the current block data.
	 */
	private int offsetOf(int index){
		loadBlock(index);
		int offset = 0;
		if(compressed){
			index &= 0x3ff;
			// Example: sizes {10, 20, 5} and index 2 give offset 30.
			while(--index >= 0){
				offset += sizes[index];
			}
		}
		return offset;
	}

	public final int getCount(){
		// 0xC00 >> 10 selects block 3.
		loadBlock(0xC00);
		return sizes[0];
	}


	private byte[] getBlockBytes(int index){
		loadBlock(index);
		return compressed ? blockData : getBytes(index);
	}

	/**
	 * Loads the block given in the upper bits of the id, unless it is already loaded.
	 * @param block
	 */
	private void loadBlock(int block){
		// Ids whose upper bits are 0 return at once, as do ids of the block already loaded.
		if((block >>= 10) == 0 || block == currentBlock) return;

		reset();

		if(block > 0){
			try{
				ResourceLoader.releaseMemory();
				// Set before readIndex so it also reads the block data.
				hasIndex = compressed = true;
				// try RP
				DataInputStream header;
				if((header = openResource(buildPath(block,-1))) != null){
					readIndex(header);
					header.close();
				}
				ResourceLoader.releaseMemory();
				ResourceLoader.releaseMemory();
			}catch(Exception e){ }
			// Set even when the header is missing or fails to read, so the same block is not
			// retried on later calls.
			currentBlock = block;
		}

	}

	public final boolean isReady(){
		reset();
		return false;
	}


	private boolean readIndex(DataInputStream header){
		reset();
		boolean result = true;
		currentBlock = 0;
		try{
			// Addition binds tighter than shift: a low bit of 0 gives 2 bytes per size, a low bit
			// of 1 gives 4.
			int shift = 1 + (1 & header.read()) << 1;
			// per-resource sizes
			char count = header.readChar();
			byte[] buffer = new byte[shift * count];
			header.readFully(buffer);
			sizes = new int[count];
			for(int cursor = 0, j, i = 0; i < count; ++i){
				j = shift - 1;
				// Bytes are combined high byte first: with shift 2, bytes 0x01 0x2C give 300.
				do sizes[i] |= (0xFF & buffer[cursor++]) << (j << 3); while(--j >= 0);
			}
			// one byte per resource
			indexData = new byte[count];
			header.readFully(indexData);
			if(hasIndex){
				// The block data follows, preceded by its length as an int.
				blockData = new byte[header.readInt()];
				header.readFully(blockData);
			}
		}catch(Exception e){
			// Any read failure clears all arrays and returns false.
			reset();
			result = false;
		}
		return result;
	}


	public final void reset(){
		sizes = null;
		indexData = null;
		blockData = null;

		currentBlock = -1;
		ResourceLoader.releaseMemory();
	}


	private DataInputStream openResource(String fileName){
		InputStream is;
		return (is = getClass().getResourceAsStream(fileName)) != null ? new DataInputStream(is) : null;
	}


	private static String buildPath(int block, int index){
		// The builder is static and reused, so only the returned String is kept.
		pathBuilder.setLength(0);
		pathBuilder.append('/').append("RP");
		BaseCanvas.appendNumber(pathBuilder, block);
		if(index != -1){
			pathBuilder.append("part");
			BaseCanvas.appendNumber(pathBuilder, index);
		}
		pathBuilder.append('.').append("rp");
		return pathBuilder.toString();
	}

}
