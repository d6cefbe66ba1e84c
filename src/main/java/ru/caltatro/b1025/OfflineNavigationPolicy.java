/*
 * Pure checks for offline handling: whether a URL points at the same https origin as the app URL,
 * and which HTTP statuses count as recoverable.
 */
package ru.caltatro.b1025;

import java.net.URI;

final class OfflineNavigationPolicy {
    private OfflineNavigationPolicy() {}

    static boolean isRemoteAppUrl(String candidate, String appUrl) {
        try {
            final URI target = URI.create(candidate);
            final URI app = URI.create(appUrl);
            return "https".equalsIgnoreCase(target.getScheme())
                && "https".equalsIgnoreCase(app.getScheme())
                && target.getHost() != null
                && app.getHost() != null
                && target.getHost().equalsIgnoreCase(app.getHost())
                && effectivePort(target) == effectivePort(app);
        } catch (RuntimeException error) {
            return false;
        }
    }

    private static int effectivePort(URI uri) {
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }

    /**
     * Example: 408, 500 and 503 are true; 404 is false.
     */
    static boolean isRecoverableHttpStatus(int status) {
        return status == 408 || status >= 500;
    }
}
