/*
 * Checks that addSuppressed, called on an empty anonymous SuppressingThrowableHelper subclass,
 * attaches the second throwable as the only suppressed exception of the first.
 */
package support.exception;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SuppressingThrowableHelperTest {
    @Test
    public void addsSuppressedException() {
        Throwable cause = new RuntimeException("cause"), other = new IllegalStateException("other");
        new SuppressingThrowableHelper() {}.addSuppressed(cause, other);
        assertArrayEquals(new Throwable[] {other}, cause.getSuppressed());
    }
}
