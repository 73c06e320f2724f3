package support.exception;

import collections.ArrayUtils;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;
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
            Intrinsics.checkNotNull(methods);
            int length = methods.length;
            int index = 0;
            while (true) {
                found = null;
                if (index >= length) {
                    method = null;
                    break;
                }
                method = methods[index];
                if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "getParameterTypes(...)");
                    if (Intrinsics.areEqual(ArrayUtils.first(parameterTypes), Throwable.class)) {
                        break;
                    }
                }
                index++;
            }
            addSuppressedMethod = method;
            for (Method candidate : methods) {
                if (Intrinsics.areEqual(candidate.getName(), "getSuppressed")) {
                    found = candidate;
                    break;
                }
            }
            getSuppressedMethod = found;
        }
    }

    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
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
