// Stand-in for RxJava's obfuscated Observable name d.a.x: hands on to io.reactivex.Observable.
package d.a;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;

import d.a.o0.c_2;
import d.a.r0.g_2;

public final class x<T> {
    private final Observable<T> observable;

    public x(Observable<T> observable) {
        this.observable = observable;
    }

    /** create: the source gets an emitter for each subscriber. */
    public static <T> x<T> V0(z<T> source) {
        return new x<>(Observable.create(emitter -> source.subscribe(new y<T>() {
            @Override
            public void onNext(T value) {
                emitter.onNext(value);
            }

            @Override
            public void onError(Throwable error) {
                emitter.onError(error);
            }

            @Override
            public void onComplete() {
                emitter.onComplete();
            }
        })));
    }

    /** subscribeOn */
    public x<T> g5(Scheduler scheduler) {
        return new x<>(observable.subscribeOn(scheduler));
    }

    /** observeOn */
    public x<T> B3(Scheduler scheduler) {
        return new x<>(observable.observeOn(scheduler));
    }

    /** subscribe(onNext, onError) */
    public c_2 c5(g_2<? super T> onNext, g_2<? super Throwable> onError) {
        Disposable disposable = observable.subscribe(onNext, onError);
        return new c_2() {
            @Override
            public void dispose() {
                disposable.dispose();
            }

            @Override
            public boolean isDisposed() {
                return disposable.isDisposed();
            }
        };
    }
}
