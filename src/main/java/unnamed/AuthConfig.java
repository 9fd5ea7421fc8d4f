package unnamed;

import java.net.URL;

/**
 * What the sign-in screen knows before sign-in: the user's e-mail (from device management), the
 * sync server, whether it is reached over https and whether the app runs wrapped by device
 * management.
 */
public interface AuthConfig {
    String getUserEmail();

    URL getSyncUrl();

    boolean isHttps();

    boolean isWrapped();
}
