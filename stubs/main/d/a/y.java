// Stand-in for RxJava's obfuscated ObservableEmitter name d.a.y: an io.reactivex.Emitter.
package d.a;

public interface y<T> extends io.reactivex.Emitter<T> {
}
