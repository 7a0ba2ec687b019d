package mobile9.adapter;

/**
 * Refreshes the whole adapter passed in at construction when run.
 */
public class AudiobookAdapter$2 implements Runnable {

    final AudiobookAdapter adapter;

    public AudiobookAdapter$2(AudiobookAdapter audiobookAdapter) {
        this.adapter = audiobookAdapter;
    }

    @Override
    public void run() {
        adapter.notifyDataSetChanged();
    }
}
