/*
 * Result callback; ChatExample appends every message from onSuccess to its list.
 */
package chat.icloudsoft.userwebchatlib.callback;

public interface RequestCallBack<T> {
    void onSuccess(T t);

    void onFaile(int code, String msg);
}
