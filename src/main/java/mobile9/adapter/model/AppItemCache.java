package mobile9.adapter.model;

/**
 * One launcher app as AppAdapter caches it (Gson JSON in the "installed_apps" preference); appIcon
 * is the path of the icon PNG it wrote, or null when none was written.
 */
public class AppItemCache {
    public String packageName;
    public String appName;
    public String className;
    public String appIcon;
}
