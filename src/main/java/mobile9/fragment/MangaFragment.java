/*
 * Shows one manga page in a web view when a url argument is given, or otherwise a next-chapter
 * panel with the chapter name and a read button. The page is built from the bundled
 * html/manga.html asset, with its __URL__ placeholder replaced by the url. Taps on the web view
 * and clicks on the read button are forwarded to the hosting context when it implements Listener.
 * Those click and tap handlers are attached in onStart and removed in onStop.
 */
package mobile9.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import mobile9.R;
import mobile9.backend.model.MangaChapter;
import mobile9.core.App;
import mobile9.view.MangaWebView;

public class MangaFragment extends Fragment implements View.OnClickListener,
    MangaWebView.OnTapListener {

  private String url;
  private MangaChapter chapter;
  private Listener listener;
  private MangaWebView webView;
  private View nextView;
  private TextView titleView;
  private Button readButton;

  public static MangaFragment newInstance(Bundle args) {
    MangaFragment fragment = new MangaFragment();
    // A null argument is replaced by an empty Bundle, so onCreate always finds arguments.
    fragment.setArguments(args == null ? new Bundle() : args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
      url = args.getString("url");

      String chapterInfo = args.getString("chapter_info");
      if (chapterInfo != null) {
        chapter = App.getGson().fromJson(chapterInfo, MangaChapter.class);
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_manga, container, false);

    webView = (MangaWebView) view.findViewById(R.id.web);
    nextView = view.findViewById(R.id.next);
    titleView = (TextView) view.findViewById(R.id.title);
    readButton = (Button) view.findViewById(R.id.read);

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // A url takes precedence. The chapter panel shows only when there is no url and a chapter was
    // given.
    if (url != null) {
      // Turn on javascript and zoom
      WebSettings settings = webView.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setBuiltInZoomControls(true);
      settings.setSupportZoom(true);

      File cacheDir = getActivity().getCacheDir();
      if (cacheDir != null) {
        // Turn on cache
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(cacheDir.getAbsolutePath());
        // Cached content is used even when stale, and the network is used only when nothing is
        // cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
      }

      String html = "";
      try {
        InputStream input = getActivity().getAssets().open("html/manga.html");
        // The whole asset is read in one call into a buffer sized from available(). If reading
        // throws, html stays empty and a blank page is loaded.
        int size = input.available();
        byte[] buffer = new byte[size];
        //noinspection ResultOfMethodCallIgnored
        input.read(buffer);
        input.close();
        html = new String(buffer);
        html = html.replace("__URL__", url);
      } catch (IOException ignored) {
      }

      // The html is loaded with an empty base URL and no history URL.
      webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
      webView.setVisibility(View.VISIBLE);
    } else if (chapter != null) {
      titleView.setText(chapter.name);
      nextView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // Without a Listener host, taps and read clicks are ignored.
    if (context instanceof Listener) {
      listener = (Listener) context;
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    webView.setOnTapListener(this);
    readButton.setOnClickListener(this);
  }

  @Override
  public void onStop() {
    super.onStop();

    webView.setOnTapListener(null);
    readButton.setOnClickListener(null);
  }

  @Override
  public void onDetach() {
    super.onDetach();

    listener = null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (webView != null) {
      // Releases the web view when the fragment is destroyed.
      webView.destroy();
    }
  }

  @Override
  public void onClick(View v) {
    if (listener == null) {
      return;
    }

    int id = v.getId();
    // Only the read button is handled. It passes the chapter parsed in onCreate.
    if (id == R.id.read) {
      listener.onReadChapter(chapter);
    }
  }

  @Override
  public final void onTap() {
    if (listener != null) {
      listener.onTap();
    }
  }

  public interface Listener {
    void onTap();

    void onReadChapter(MangaChapter chapter);
  }
}
