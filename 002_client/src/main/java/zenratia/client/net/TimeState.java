package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.ethereal.TimeSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Estimates the server's game time (nanos) from round trips to the
 *  ServerClock that HostedGameState shares over RMI.
 */
public class TimeState extends BaseAppState implements TimeSource {

    static Logger log = LoggerFactory.getLogger(TimeState.class);

    /** Shared globally by the server over RMI. */
    public interface ServerClock {
        public long getTime();
    }

    private RmiClientService rmi;
    private ServerClock clock;
    /**
     * Written on the app thread; volatile because getTime may be read from other threads.
     */
    private volatile long offset;
    private long bestRoundTrip = Long.MAX_VALUE;
    private int samples;
    private double nextSample;

    public TimeState( RmiClientService rmi ) {
        this.rmi = rmi;
    }

    @Override
    public long getTime() {
        // Before the first sample the offset is 0, so this is plain local nanoTime.
        return System.nanoTime() + offset;
    }

    /**
     *  Takes one round trip; keeps the offset from the fastest trip seen so far (the
     *  least uncertain), but lets it age so drift is still followed.
     */
    protected void sample() {
        long start = System.nanoTime();
        long server = clock.getTime();
        long end = System.nanoTime();
        long trip = end - start;
        if( trip <= bestRoundTrip ) {
            bestRoundTrip = trip;
            // Assumes the server read its clock halfway through the trip: start 100, end 140,
            // server 1000 gives offset 1000 - 120 = 880.
            offset = server - (start + end) / 2;
        }
        // Ageing: with samples 5 s apart, after 10 samples a trip up to 10 ms slower than the best
        // one replaces it.
        bestRoundTrip += 1000000; // 1 ms worse each sample
        samples++;
    }

    @Override
    public void update( float tpf ) {
        if( clock == null ) {
            // The shared clock may not be reachable yet; retried every frame until it is.
            clock = rmi.getRemoteObject(ServerClock.class);
            if( clock == null ) {
                return;
            }
        }
        nextSample -= tpf;
        // The first 5 samples are taken on consecutive frames for a quick estimate, then one every
        // 5 seconds.
        if( samples < 5 || nextSample <= 0 ) {
            sample();
            nextSample = 5;
        }
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
