/*
 * Runs titled jobs on worker threads and lists the titles of unfinished jobs as labels in a panel
 * at the lower right of the GUI. run adds the title and redraws on the caller's thread, then the
 * worker hands the outcome back to the app thread through enqueue. There finished removes the
 * title, redraws, and either calls onDone or shows an error through GuiState. The workers only
 * exist after initialize, so the state must be attached and initialized before run is called.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Runs long work on a worker thread and lists the running tasks in a small
 *  panel at the lower right of the screen.
 */
public class ProgressState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ProgressState.class);

    private ExecutorService workers;
    private final List<String> running = new ArrayList<>();
    private Container panel;

    /**
     *  Runs work on a worker thread; onDone gets its result on the app thread.  A failure is
     *  shown as an error message instead.
     */
    public <T> Future<T> run( String title, Callable<T> work, Consumer<T> onDone ) {
        log.info("run(" + title + ")");
        // The title is listed before the job is submitted, so the panel shows it at once. A
        // duplicate title is listed twice, and each finished call removes one copy, because
        // List.remove(Object) drops only the first match.
        running.add(title);
        refresh();
        return workers.submit(() -> {
            try {
                T result = work.call();
                // The result is handed over through enqueue, so the panel change and onDone both
                // run on the app thread. The Future itself completes on the worker with the same
                // result.
                getApplication().enqueue(() -> {
                    finished(title);
                    if( onDone != null ) {
                        onDone.accept(result);
                    }
                });
                return result;
            } catch( Exception e ) {
                log.error("Error running:" + title, e);
                getApplication().enqueue(() -> {
                    finished(title);
                    GuiState gui = getState(GuiState.class);
                    if( gui != null ) {
                        gui.showError("Error", title + " failed:\n" + e);
                    }
                });
                // Rethrowing makes the returned Future fail with this exception, so a caller's get
                // ends in an ExecutionException.
                throw e;
            }
        });
    }

    public List<String> getRunning() {
        return running;
    }

    protected void finished( String title ) {
        running.remove(title);
        refresh();
    }

    protected void refresh() {
        GuiState gui = getState(GuiState.class);
        // Before initialize, or when no GuiState existed at initialize, panel is null and nothing
        // is drawn.
        if( panel == null || gui == null ) {
            return;
        }
        panel.clearChildren();
        // An empty list or a disabled state takes the panel off the GUI root instead of leaving an
        // empty box.
        if( running.isEmpty() || !isEnabled() ) {
            panel.removeFromParent();
            return;
        }
        for( String s : running ) {
            panel.addChild(new Label(s + "..."));
        }
        gui.getGuiRoot().attachChild(panel);
        Vector2f size = gui.getGuiSize();
        Vector3f pref = panel.getPreferredSize();
        // Lemur containers hang down from their top left corner, so y = pref.y + 10 keeps the
        // bottom edge 10 units above the screen bottom. For example, a 1280 wide GUI and a 200x60
        // panel give x 1070 and y 70.
        panel.setLocalTranslation(size.x - pref.x - 10, pref.y + 10, 0);
    }

    @Override
    protected void initialize( Application app ) {
        // The cached pool starts a thread for each job that overlaps another. Daemon threads do
        // not keep the JVM running at exit.
        workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ProgressWorker");
            t.setDaemon(true);
            return t;
        });
        if( getState(GuiState.class) != null ) {
            panel = new Container();
        }
    }

    @Override
    protected void cleanup( Application app ) {
        // shutdownNow interrupts jobs that are still running.
        workers.shutdownNow();
    }

    @Override
    protected void onEnable() {
        refresh();
    }

    @Override
    protected void onDisable() {
        // Enabling and disabling both redraw: the panel is shown or hidden according to isEnabled.
        refresh();
    }
}
