package audio;

/**
 * Callback that receives a scheduled item along with the playback frame position at which it is
 * delivered.
 */
public interface ItemListener {

    void accept(long time, Object item);

}
