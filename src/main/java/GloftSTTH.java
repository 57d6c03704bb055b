import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSTTH extends MIDlet
{

    static GameCanvas canvas;

    /**
     * The host calls startApp again after a pause, so the canvas is built and started only once.
     */
    protected void startApp()
    {
        if(canvas == null)
        {
            // Set before the canvas is built, so the static is already in place when the canvas is
            // constructed and started.
            GameCanvas.midlet = this;
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startGame();
        } else
        {
            // On resume the existing canvas is only shown again; startGame is never called a
            // second time.
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean flag)
    {
    }

}
