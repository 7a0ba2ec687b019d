package mobile9.adapter;

/**
 * Redraws the whole sticker list when run, for posting to a handler.
 */
public class StickerRefreshTask implements Runnable
{
    final StickerAdapter adapter;

    public StickerRefreshTask(StickerAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public void run()
    {
        adapter.notifyDataSetChanged();
    }
}
