package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.post.FilterPostProcessor;
import com.jme3.post.filters.BloomFilter;

/**
 *  Post processing of the main viewport (bloom); enabling the state adds the
 *  processor to the viewport and disabling removes it.
 */
public class PostProcessingState extends BaseAppState {

    private FilterPostProcessor fpp;
    /**
     * Made with the state, so callers can tune bloom before initialize; this is the instance added
     * to fpp.
     */
    private final BloomFilter bloom = new BloomFilter();

    public BloomFilter getBloomFilter() {
        return bloom;
    }

    public FilterPostProcessor getFilterPostProcessor() {
        // Null until initialize has run.
        return fpp;
    }

    @Override
    protected void initialize( Application app ) {
        fpp = new FilterPostProcessor(app.getAssetManager());
        fpp.addFilter(bloom);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // onEnable runs after initialize, so fpp is set here; each add is undone by the removal in
        // onDisable.
        getApplication().getViewPort().addProcessor(fpp);
    }

    @Override
    protected void onDisable() {
        getApplication().getViewPort().removeProcessor(fpp);
    }
}
