package jp.co.obranix.consumer.ifilter;

public final class R {
    private R() {
    }
}
