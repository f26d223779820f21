import java.util.Timer;
import java.util.TimerTask;

public class TimerPanel extends GameScreen {

    private Timer timer;

    // The delay in milliseconds to show a screen for.
    public int delay;

    /**
     * Creates a splash screen with the given images and delay.
     *
     * @param canvas The canvas to render the item onto.
     * @param confirmScreen the screen to show once the delay is up.
     * @param overlay A list of items that form part of the screens background.
     * @param background The color to fill the background with.
     * @param delay The number of milliseconds display the background for.
     */
    public TimerPanel(GameCanvas canvas, GameScreen confirmScreen,
                       Item [] overlay, int background, int delay) {
        // Structure the parent.
        super(canvas, null, confirmScreen, overlay, background);
        this.delay = delay;
    }

    public void onEnter() {
        // The task runs on the timer thread; once it fires it moves on to confirmScreen. A
        // cancelled Timer cannot schedule again, so each entry takes a new one.
        timer = new Timer();
        timer.schedule(new TimerTask() {

            public void run() {
                timer.cancel();
                onConfirm();
                canvas.setScreen(confirmScreen);
            }
        }, delay);
    }

    public void onLeave() {
        // Leaving early cancels the pending switch, which stops a later jump to confirmScreen.
        timer.cancel();
    }

    public void handleKey(int key) {
    }
}
