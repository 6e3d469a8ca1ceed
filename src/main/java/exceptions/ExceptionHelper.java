/*
 * Adds one throwable as a suppressed exception of another through reflection, so it works only
 * where Throwable offers addSuppressed. SuppressMethods looks both methods up once, in its static
 * initializer on first use, and caches them. addSuppressedException does nothing when that lookup
 * failed. Any failure, including a failed parameter check, is rethrown unchanged without being
 * declared.
 */
package exceptions;

import checks.Checks;

import java.lang.reflect.Method;

import arrays.ArrayUtils;
import sink.DefaultSink;
import sink.Sink;

public class ExceptionHelper {
    // Looks up Throwable's suppression methods by reflection, as they may be missing on older runtimes.
    private static final class SuppressMethods {
        public static final SuppressMethods INSTANCE;
        /**
         * Each field stays null when no matching method was found.
         */
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

        private SuppressMethods() {
        }

        static {
            int length;
            int i;
            INSTANCE = new SuppressMethods();
            Method method = null;
            Method[] methods = Throwable.class.getMethods();
            Checks.checkNotNullExpressionValue(methods, "throwableMethods");
            length = methods.length;
            i = 0;
            // Takes the first public addSuppressed method whose parameter types pass the
            // singleOrNull check against Throwable. If none does, the loop ends with method still
            // null.
            while (true) {
                if (i < length) {
                    Method candidate = methods[i];
                    if (Checks.areEqual(candidate.getName(), "addSuppressed")) {
                        Class<?>[] parameterTypes = candidate.getParameterTypes();
                        Checks.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
                        if (Checks.areEqual(ArrayUtils.singleOrNull(parameterTypes), Throwable.class)) {
                            method = candidate;
                            break;
                        }
                    }
                    i++;
                } else {
                    break;
                }
            }
            addSuppressedMethod = method;
            // Cleared so that a missing getSuppressed is stored as null rather than as the
            // addSuppressed method. getSuppressed is matched by name alone.
            method = null;
            for (i = 0; i < length; i++) {
                Method candidate = methods[i];
                if (Checks.areEqual(candidate.getName(), "getSuppressed")) {
                    method = candidate;
                    break;
                }
            }
            getSuppressedMethod = method;
        }
    }

    public Sink createSink() {
        return new DefaultSink();
    }

    public void addSuppressedException(Throwable cause, Throwable exception) {
        try {
            Checks.checkNotNullParameter(cause, "cause");
            Checks.checkNotNullParameter(exception, "exception");
            Method addSuppressed = SuppressMethods.addSuppressedMethod;
            if (addSuppressed != null) {
                addSuppressed.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Type erasure makes the cast unchecked, so the throwable propagates unchanged. The
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
