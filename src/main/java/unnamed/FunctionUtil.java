/*
 * Provides shared no-op and constant functional instances, returned to callers through unchecked
 * generic casts, plus helpers that let checked exceptions pass through lambdas. The private
 * sneakyThrow rethrows any Throwable unchanged by casting it to a type parameter that the compiler
 * treats as unchecked. The unchecked method uses it to turn a ThrowingConsumer into a plain
 * Consumer.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

public final class FunctionUtil {

    /**
     * These lambdas hold no state and never depend on their argument types, so one instance can be
     * cast to any type argument and shared by all callers.
     */
    private static final Runnable EMPTY_RUNNABLE = () -> {
    };

    private static final Callable<Object> EMPTY_CALLABLE = () -> null;

    private static final Supplier<Object> EMPTY_SUPPLIER = () -> null;

    private static final Consumer<Object> EMPTY_CONSUMER = t -> {
    };

    private static final Predicate<Object> ALWAYS_TRUE = t -> true;

    private static final Predicate<Object> ALWAYS_FALSE = t -> false;

    private static final BinaryOperator<Object> KEEP_FIRST = (t, t2) -> t;

    private static final BinaryOperator<Object> KEEP_SECOND = (t, t2) -> t2;

    private static final Supplier<ShortCircuitException> ERROR_SUPPLIER = () -> ShortCircuitException.INSTANCE;

    public FunctionUtil() {
    }

    public static <T> Consumer<T> emptyConsumer() {
        @SuppressWarnings("unchecked")
        Consumer<T> result = (Consumer<T>) EMPTY_CONSUMER;

        return result;
    }

    public static <T> BinaryOperator<T> keepFirst() {
        @SuppressWarnings("unchecked")
        BinaryOperator<T> result = (BinaryOperator<T>) KEEP_FIRST;
        
        return result;
    }

    /**
     * A single instance is built in advance and the constructor is private, so throwing it
     * allocates nothing new.
     */
    public static final class ShortCircuitException extends RuntimeException {
        public static ShortCircuitException INSTANCE = new ShortCircuitException();
        private ShortCircuitException() {}
    }

    public interface ThrowingConsumer<T, E extends Throwable> {
        void accept(T value) throws E;
    }
    
    public static <T> Consumer<T> unchecked(ThrowingConsumer<T, Throwable> consumer) {
        // Any Throwable from the wrapped consumer, checked or not, reaches the caller of accept as
        // it is, without being wrapped.
        return value -> {
            try {
                consumer.accept(value);
            } catch(Throwable throwable) {
                sneakyThrow(throwable);
            }
        };
    }
    
    /// Utility method to circumvent the type system as much as humanly possible.
    @SuppressWarnings("unchecked")
    @Contract("null->null;!null->!null")
    public static <T> @Nullable T cast(@Nullable Object any) {
        return (T) any;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is erased at runtime, so t is thrown as itself; the RuntimeException
        // return type lets callers write throw sneakyThrow(e), which marks the statement as ending
        // the method.
        throw (T) t;
    }
}
