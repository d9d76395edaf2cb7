// Stand-in for com.tbruyelle.rxpermissions.RxPermissions (RxPermissions for rx 1, served by no
// registry here): a small working replacement. Permissions the app already holds are emitted at
// once as granted; the rest are asked for through the framework's runtime permission request,
// from the Activity given to getInstance (by a headless Fragment that receives the answers), and
// emitted as answered.
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;

public class RxPermissions {

    private static final String FRAGMENT_TAG = "RxPermissions";
    private static final int REQUEST_CODE = 42;

    private final Activity activity;

    private RxPermissions(Activity activity) {
        this.activity = activity;
    }

    /** The context must be the Activity that asks, since the request is shown over it. */
    public static RxPermissions getInstance(Context context) {
        // Unlike the library, whose getInstance keeps one shared instance and accepts any Context,
        // this stub builds a new instance per call and throws ClassCastException for a context
        // that is not an Activity.
        return new RxPermissions((Activity) context);
    }

    /** Emits one Permission per name, in the order given, then completes. Call from the main thread. */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.create(new Action1<Emitter<Permission>>() {
            @Override
            public void call(Emitter<Permission> emitter) {
                List<String> toAsk = new ArrayList<String>();
                for (String name : permissions) {
                    if (activity.checkPermission(name, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                        toAsk.add(name);
                    }
                }
                if (toAsk.isEmpty()) {
                    emit(emitter, permissions, toAsk, new String[0], new int[0]);
                    return;
                }
                RequestFragment fragment = new RequestFragment();
                fragment.emitter = emitter;
                fragment.all = permissions;
                fragment.asked = toAsk;
                activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commit();
                activity.getFragmentManager().executePendingTransactions();
                fragment.requestPermissions(toAsk.toArray(new String[0]), REQUEST_CODE);
            }
        }, Emitter.BackpressureMode.BUFFER);
    }

    /** Emits every name in order: held ones as granted, asked ones as answered (no answer: not granted). */
    static void emit(Emitter<Permission> emitter, String[] all, List<String> asked, String[] answered, int[] grantResults) {
        for (String name : all) {
            boolean granted = !asked.contains(name);
            for (int i = 0; i < answered.length && i < grantResults.length; i++) {
                if (answered[i].equals(name)) {
                    granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
            }
            emitter.onNext(new Permission(name, granted));
        }
        emitter.onCompleted();
    }

    /** Receives the answers of one request, emits them and removes itself. */
    public static class RequestFragment extends Fragment {

        Emitter<Permission> emitter;
        String[] all;
        List<String> asked;

        public RequestFragment() {
            // kept across a configuration change, so the answers still reach the emitter
            setRetainInstance(true);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            emit(emitter, all, asked, permissions, grantResults);
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
