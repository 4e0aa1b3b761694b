// Stand-in for RxJava's obfuscated Consumer name d.a.r0.g_2: an io.reactivex.functions.Consumer.
package d.a.r0;

public interface g_2<T> extends io.reactivex.functions.Consumer<T> {
}
