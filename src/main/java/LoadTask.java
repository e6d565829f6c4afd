/**
 * Runs one of the canvas's loadResources tasks on its own thread, so the game loop goes on
 * painting the loading screen meanwhile. States 1 and 13 wait for progress 100, which only this
 * class sets for them: loadResources stops their tasks at 99.
 */
public class LoadTask
        implements Runnable {
    EventDispatcher game;
    int task;
    /**
     * Percent done, read by paint, handleInput and updateState while the task runs.
     */
    int progress = 0;

    public LoadTask( EventDispatcher parent, int task) {
        this.game = parent;
        this.task = task;
    }

    public void run() {
        game.canvas.loadResources(task);
        // Set only after loadResources returns, so 100 never shows while the task is still
        // running.
        progress = 100;
    }
}
