package support.exception;

import collections.ArrayUtils;

import java.lang.reflect.Method;

import lang.Checks;
import strategy.ReflectionSuppressStrategy;
import strategy.SuppressStrategy;

public abstract class SuppressingThrowableHelper {

    private static final class SuppressMethods {
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;
        public static final SuppressMethods INSTANCE = new SuppressMethods();

        static {
            Method method;
            Method found;
            Method[] methods = Throwable.class.getMethods();
            Checks.checkNotNull(methods);
            int length = methods.length;
            int index = 0;
            while (true) {
                found = null;
                if (index >= length) {
                    method = null;
                    break;
                }
                method = methods[index];
                if (Checks.areEqual(method.getName(), "addSuppressed")) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    Checks.checkNotNullExpressionValue(parameterTypes, "getParameterTypes(...)");
                    if (Checks.areEqual(ArrayUtils.first(parameterTypes), Throwable.class)) {
                        break;
                    }
                }
                index++;
            }
            addSuppressedMethod = method;
            for (Method candidate : methods) {
                if (Checks.areEqual(candidate.getName(), "getSuppressed")) {
                    found = candidate;
                    break;
                }
            }
            getSuppressedMethod = found;
        }
    }

    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Checks.checkNotNullParameter(cause, "cause");
            Checks.checkNotNullParameter(exception, "exception");
            Method method = SuppressMethods.addSuppressedMethod;
            if (method != null) {
                method.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public SuppressStrategy createStrategy() {
        return new ReflectionSuppressStrategy();
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
