package mobile9.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import mobile9.backend.model.MangaChapter;
import mobile9.core.App;
import mobile9.fragment.MangaFragment;
import mobile9.fragment.MangaPagerFragment;

/**
 * Reads one manga chapter (extras manga_id, manga_name, chapter_info) in a MangaPagerFragment. A
 * tap on a page shows or hides the action bar; "read" on the last page opens the next chapter.
 */
public class MangaActivity extends AppCompatActivity implements MangaFragment.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // On recreate the restored pager is kept.
        if (savedInstanceState == null) {
            showChapter(getIntent().getExtras());
        }
    }

    private void showChapter(Bundle args) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, MangaPagerFragment.newInstance(args))
                .commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onTap() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (actionBar.isShowing()) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }

    @Override
    public void onReadChapter(MangaChapter chapter) {
        if (chapter == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("manga_id", getIntent().getStringExtra("manga_id"));
        args.putString("manga_name", getIntent().getStringExtra("manga_name"));
        args.putString("chapter_info", App.getGson().toJson(chapter, MangaChapter.class));
        showChapter(args);
    }
}
