package mobile9.service;

import android.os.Binder;

/**
 * Handed out by DownloadService.onBind, so a client in the same process reaches the service.
 */
public class DownloadBinder extends Binder {
    public final DownloadService service;

    public DownloadBinder(DownloadService service) {
        this.service = service;
    }
}
