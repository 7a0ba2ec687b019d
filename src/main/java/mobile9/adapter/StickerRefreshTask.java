package mobile9.adapter;

import java.util.List;

/**
 * Fills the sticker list with the given items and redraws it when run, for posting to a handler.
 */
public class StickerRefreshTask implements Runnable
{
    final StickerAdapter adapter;
    final List<Object> items;

    public StickerRefreshTask(StickerAdapter adapter, List<Object> items)
    {
        this.adapter = adapter;
        this.items = items;
    }

    @Override
    public void run()
    {
        adapter.items.clear();
        adapter.items.addAll(items);
        adapter.notifyDataSetChanged();
    }
}
