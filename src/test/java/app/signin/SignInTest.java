/*
 * Exercises the sign-in layer built over Google Play services' sign-in classes under Robolectric,
 * where Play services are not present. Local sign-out and revoke are checked through the shared
 * Storage singleton. The remote path is checked through a SignInClient bound to in-process binders
 * that answer as the service broker and the sign-in service would. The file also checks binder
 * dispatch in RevocationServiceStub and the Parcel round trip of VersionBundle. Finally it times
 * how long SignInAccountLoader waits for clients that are signing in, with Host.waitFor driving
 * the main looper.
 */
package app.signin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.SignInConnectionListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.IGmsServiceBroker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import au.com.selrenor.android.merchant.Host;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built with SignInApi.API but never connected; the first test uses it for local operations,
     * and the last uses it as a client that does not start signing in.
     */
    private final GoogleApiClient client = new GoogleApiClient.Builder(app).addApi(SignInApi.API).build();

    private void storeAccount() {
        // Storage.getInstance is keyed to the application, so the account saved here is the one
        // that signOut and revokeAccess later clear.
        Storage.getInstance(app).saveDefaultGoogleSignInAccount(GoogleSignInAccount.fromAccount(
                new Account("owner@shop.example", "com.google")), GoogleSignInOptions.DEFAULT_SIGN_IN);
    }

    @Test
    public void localSignOutAndRevokeClearTheStoredSignInAndAnswerAtOnce() throws Exception {
        storeAccount();
        // Storage's own setter (unnamed in its API) keeps the refresh token beside the account.
        Method put = Storage.class.getDeclaredMethod("zad", String.class, String.class);
        // setAccessible lets the test call the non-public method; the token it stores is the one
        // revoke must hand back.
        put.setAccessible(true);
        put.invoke(Storage.getInstance(app), "refreshToken", "rt-1");
        // With isLocal true the result is ready before await, so a zero timeout is enough; revoke
        // returns the stored refresh token in its SignInResults and clears it from Storage.
        SignInResults revoked = (SignInResults) GoogleSignInCommon.revokeAccess(client, app, true).await(0, TimeUnit.SECONDS);
        assertEquals("rt-1", revoked.getToken());
        assertNull(Storage.getInstance(app).getSavedRefreshToken());

        storeAccount();
        // signOut behaves the same way: it succeeds at once and removes the default account stored
        // just above.
        assertTrue(GoogleSignInCommon.signOut(client, app, true).await(0, TimeUnit.SECONDS).getStatus().isSuccess());
        assertNull(Storage.getInstance(app).getSavedDefaultGoogleSignInAccount());
    }

    @Test
    public void signOutAndRevokeWithoutIsLocalReachTheSignInServiceThroughTheProjectsClient() throws Exception {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder().requestEmail().build();
        Scope drive = new Scope("https://www.googleapis.com/auth/drive.file");
        GoogleApiClient withScope = new GoogleApiClient.Builder(app).addApi(SignInApi.API, options).addScope(drive).build();
        // The Api builds the project's client, whose options take the settings' scopes too.
        assertEquals(new HashSet<>(Arrays.asList(drive, new Scope("email"))),
                new HashSet<>(withScope.getClient(SignInApi.CLIENT_KEY).getSignInOptions().getScopes()));
        // Without Play services here no GoogleApiClient connects, and execute needs a connected one.
        assertThrows(IllegalStateException.class, () -> GoogleSignInCommon.signOut(withScope, app, false));

        // So a SignInClient connects to stand-ins for Play services' broker and sign-in service,
        // and runs the operations as a connected GoogleApiClient would.
        Binder service = new Binder() {
            { attachInterface(null, "com.google.android.gms.auth.api.signin.internal.ISignInService"); }

            // attachInterface with a null owner makes queryLocalInterface return null, so callers
            // wrap this binder in a proxy and every call arrives here as a Parcel.
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                // Rejects a call whose interface token is not the sign-in service's; the callbacks
                // binder is the first argument the caller wrote after the token.
                data.enforceInterface("com.google.android.gms.auth.api.signin.internal.ISignInService");
                IBinder callbacks = data.readStrongBinder();
                // signOut (102) answers on the callbacks' 102, revokeAccess (103) on their 103.
                Parcel answer = Parcel.obtain();
                answer.writeInterfaceToken("com.google.android.gms.auth.api.signin.internal.ISignInCallbacks");
                // The 1 comes before the Status in the way generated AIDL code marks a non-null
                // Parcelable argument, which the callbacks' stub reads before unparcelling.
                answer.writeInt(1);
                Status.RESULT_SUCCESS.writeToParcel(answer, 0);
                // The answer is a transact on the caller's own binder in this process, so it runs
                // on this thread before onTransact returns; reply gets the no-exception header
                // that a proxy reads first.
                callbacks.transact(code, answer, Parcel.obtain(), 0);
                reply.writeNoException();
                return true;
            }
        };
        // Robolectric returns this broker when something binds to the named component; its
        // getService hands back the service binder at once through onPostInitComplete.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.google.android.gms", "Broker"),
                new IGmsServiceBroker.Stub() {
                    public void getService(IGmsCallbacks callbacks, GetServiceRequest request) throws android.os.RemoteException {
                        callbacks.onPostInitComplete(0, service, null);
                    }
                });
        // The connection and failure callbacks do nothing; the connect progress callback is the
        // one that matters, since it asks for the remote service and so starts the broker's
        // getService.
        SignInClient signInClient = new SignInClient(app, Looper.getMainLooper(), ClientSettings.createDefault(app), options,
                new GoogleApiClient.ConnectionCallbacks() {
                    public void onConnected(Bundle hint) { }
                    public void onConnectionSuspended(int cause) { }
                }, result -> { });
        signInClient.connect(result -> signInClient.getRemoteService(null, Collections.emptySet()));
        // Idling runs the queued bind and connection callbacks, after which signInClient holds the
        // sign-in service binder.
        shadowOf(Looper.getMainLooper()).idle();

        // The operations are built with the unconnected client but run directly on signInClient,
        // as a connected GoogleApiClient would run them; the service answers inside run, so both
        // results are set before the zero-timeout await.
        SignOutOperation signOut = new SignOutOperation(client);
        signOut.run(signInClient);
        RevokeOperation revoke = new RevokeOperation(client);
        revoke.run(signInClient);
        assertTrue(signOut.await(0, TimeUnit.SECONDS).getStatus().isSuccess());
        assertTrue(revoke.await(0, TimeUnit.SECONDS).getStatus().isSuccess());
    }

    @Test
    public void revocationStubDispatchesCodesOneAndTwoOnly() throws Exception {
        List<String> calls = new ArrayList<>();
        RevocationServiceStub stub = new RevocationServiceStub() {
            public void revokeAccess() { calls.add("revoke"); }
            public void signOut() { calls.add("signOut"); }
        };
        // Codes 1 to 3 each carry the revocation interface token; transact answers true for 1 and
        // 2 and false for 3, and calls records which method each code reached.
        for (int code = 1; code <= 3; code++) {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken("com.google.android.gms.auth.api.signin.internal.IRevocationService");
            assertEquals(code != 3, stub.asBinder().transact(code, data, Parcel.obtain(), 0));
        }
        assertEquals(Arrays.asList("revoke", "signOut"), calls);
    }

    @Test
    public void versionBundleReadsBackWhatItWrites() {
        Bundle extras = new Bundle();
        extras.putString("account", "owner@shop.example");
        // The two cases cover a Bundle with a positive result code, and a null Bundle with -1.
        for (VersionBundle original : new VersionBundle[]{new VersionBundle(1, 7, extras), new VersionBundle(2, -1, null)}) {
            Parcel written = Parcel.obtain();
            original.writeToParcel(written, 0);
            // Rewinds to the start, because writing left the position at the end and
            // createFromParcel reads from the current position.
            written.setDataPosition(0);
            VersionBundle copy = VersionBundle.CREATOR.createFromParcel(written);
            assertEquals(original.version, copy.version);
            assertEquals(original.getResultCode(), copy.getResultCode());
            Parcel rewritten = Parcel.obtain();
            copy.writeToParcel(rewritten, 0);
            // Writing the copy must give the same bytes, which also covers the extras Bundle that
            // the field comparisons above leave out.
            assertArrayEquals(written.marshall(), rewritten.marshall());
        }
    }

    /** A client that starts signing in, and reports it done at once or never. */
    private static GoogleApiClient signingIn(boolean completes) {
        // play-services-base's connectionless client implements the rest (as unsupported).
        return new com.google.android.gms.common.api.internal.zaag("") {
            @Override
            public boolean maybeSignIn(SignInConnectionListener listener) {
                // A completing client reports done before maybeSignIn returns; the other returns
                // true and never calls the listener.
                if (completes) {
                    listener.onComplete();
                }
                return true;
            }
        };
    }

    private long load(GoogleApiClient... clients) throws Exception {
        // The loader is handed the clients as a set; each signingIn call builds a new client, so
        // none collapse into one.
        SignInAccountLoader loader = new SignInAccountLoader(app, new HashSet<>(Arrays.asList(clients)));
        AtomicBoolean delivered = new AtomicBoolean();
        loader.registerListener(0, (l, data) -> delivered.set(true));
        long start = System.nanoTime();
        loader.startLoading();
        // Host.waitFor idles the main looper every 50 ms and throws an AssertionError after about
        // 10 s, so a result that is never delivered fails the test instead of hanging; the elapsed
        // time is returned in whole milliseconds.
        Host.waitFor(delivered::get);
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
    }

    @Test
    public void accountLoaderWaitsForTheClientsSigningInAtMostFiveSeconds() throws Exception {
        // The unconnected client does not start signing in.
        assertTrue(load(client, signingIn(true)) < 4000);
        // When one client never completes, delivery waits for the loader's cap, so at least 5000
        // ms pass; the 9000 ms bound leaves room for the 50 ms polling steps and slow runs.
        long waited = load(signingIn(true), signingIn(false));
        assertTrue(waited >= 5000 && waited < 9000);
    }
}
