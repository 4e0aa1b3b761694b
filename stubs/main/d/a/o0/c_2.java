// Stand-in for RxJava's obfuscated Disposable name d.a.o0.c_2: an io.reactivex.disposables.Disposable.
package d.a.o0;

public interface c_2 extends io.reactivex.disposables.Disposable {
}
