// Stand-in for RxAndroid's obfuscated AndroidSchedulers name d.a.m0.e.a_2: a scheduler on the main looper.
package d.a.m0.e;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public final class a_2 {

    /** mainThread() */
    public static Scheduler b() {
        Handler handler = new Handler(Looper.getMainLooper());
        return Schedulers.from(handler::post);
    }
}
