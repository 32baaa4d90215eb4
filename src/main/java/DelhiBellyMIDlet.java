import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DelhiBellyMIDlet extends MIDlet {

    /** Basecanvas variables */
    private BaseCanvas canvas;
    
    /** vserv configuration variable */
    static Hashtable configHashTable;

    static boolean isStartInstanceRunning;

    /** This method can be used to construct object */
    public void constructorMainApp() {
    }

    /** This method is to start app when pause game by notification */
    public void startMainApp() {

        // The first call creates the game screen and makes it current; later calls only tell the
        // existing canvas it is shown again.
        if (canvas == null) {
            canvas = new GameScreen(this);
            Display.getDisplay(this).setCurrent( canvas);
        } else {
            canvas.showNotify(); 
        }

    }

    /** This method implements of MIDlet */
    public void destroyApp(boolean unconditional){
        // Before startMainApp has created the canvas (the start-up ad still showing) there is
        // nothing to shut down.
        if (canvas != null) canvas.handleVisibility( 3 );
    }

    /** This is also MIDlet notification method for pause */
    public void pauseApp(){
       if (canvas != null) canvas.hideNotify();
    }    

    protected void startApp() {

        // The flag is static, so a restart after pause skips the ad setup and resumes the existing
        // canvas instead.
        if (isStartInstanceRunning) {
           startMainApp(); 
        } else {
            // Set before the ad manager runs, so a startApp call during the ad goes through
            // startMainApp.
            isStartInstanceRunning = true;

            /** 
             * Configuring Vserve
             */
            configHashTable = new Hashtable();

            /** Vserv adtype flags to show ad on start or pause or both. */
            configHashTable.put( "showAt", "both" );

            /**
             * App id for start.
             */
            configHashTable.put( "appId_start", "1610" );


            /** Category id of the application */
            configHashTable.put( "categoryId", "20" );

            /**
             * Vserv view is mandatory. If set true, must 
             * close view except destroying app
             */
            configHashTable.put( "viewMandatory_start", "true" );


            // The manager receives the filled table; all keys must be put before this line.
            VservManager mgr = new VservManager( this, configHashTable );
            /** To show ad on MIDlet start */
            mgr.showAtStart();
        }

    }
}
