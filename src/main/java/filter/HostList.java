package filter;

/**
 * The partner build's allow-list: hosts that always open, whatever the rating (AccessPolicy).
 */
public final class HostList {
    public static final String[] hosts = {
            "my.carrier-three.example",
            "id.my.carrier-three.example",
            "support.carrier-three.example",
            "faq.mb.carrier-three.example",
    };
}
