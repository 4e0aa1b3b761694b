// Stand-in for RxJava's obfuscated Schedulers name d.a.x0.a_2: hands on to io.reactivex.schedulers.Schedulers.
package d.a.x0;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public final class a_2 {

    /** io() */
    public static Scheduler c() {
        return Schedulers.io();
    }
}
