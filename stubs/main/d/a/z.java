// Stand-in for RxJava's obfuscated ObservableOnSubscribe name d.a.z.
package d.a;

public interface z<T> {
    void subscribe(y<T> emitter) throws Exception;
}
