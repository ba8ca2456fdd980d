/*
 * Tests guest-account migration, where a guest file in shared storage is read through the Storage
 * Access Framework and its uid and password become AccountManager user data. A document provider
 * registered for the external-storage authority serves one guest file from the app's cache
 * directory. Each migration runs the game's call, MigrateGuestActivity's tree pick and the result
 * intent it finishes with. Further tests cover how the file name depends on the app id, the keys
 * convertToGuestDat writes in each environment, and the authenticator service declaration.
 */
package com.zalsabex.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.cache.AccountManagerHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GuestMigrationTest {
    /**
     * The system's external-storage documents authority, so URIs built with it look like ones a
     * real picker returns.
     */
    private static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Tree URI for document id primary:msdk, handed back as the user's pick.
     */
    private static final Uri TREE = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:msdk");
    private Context app;

    /** Shared storage holding one document, guest100067.dat, in the tree "primary:msdk". */
    public static class SharedStorage extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; migrate sets it before
         * each run.
         */
        static File guestFile;

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Builds the single row in whatever column order the caller asks for, so any
            // projection is answered.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Every query, whatever its URI, reports this one document; columns other than id
                // and MIME type get the guest file's name.
                row[i] = projection[i].equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID) ? "primary:msdk/guest100067.dat"
                        : projection[i].equals(DocumentsContract.Document.COLUMN_MIME_TYPE) ? "application/octet-stream"
                        : guestFile.getName();
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Ignores URI and mode and always opens the guest file read-only.
            return ParcelFileDescriptor.open(guestFile, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * The remaining provider operations are not used by these tests and return null or zero.
         */
        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GGLoginSession.open(app, "app-key", 0);
        // Registers the provider under the external-storage authority so resolver calls for TREE
        // reach it.
        Robolectric.setupContentProvider(SharedStorage.class, AUTHORITY);
    }

    /** Runs the migration from the game's call, the user picking the tree (or not). */
    private Intent migrate(String guestFileContent, boolean picked) throws Exception {
        // Named by getGuestAccountFileName for the current app id, so the file listed and the name
        // the migration looks for agree.
        SharedStorage.guestFile = new File(app.getCacheDir(), MigrateGuestUtil.getGuestAccountFileName());
        Files.write(SharedStorage.guestFile.toPath(), guestFileContent.getBytes(StandardCharsets.UTF_8));
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        MigrateGuestUtil.migrateGuestData(game);
        // The game's call must start MigrateGuestActivity for a result instead of reading storage
        // itself.
        Intent start = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(MigrateGuestActivity.class.getName(), start.getComponent().getClassName());

        MigrateGuestActivity migration = Robolectric.buildActivity(MigrateGuestActivity.class, start).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(migration).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // TREE is returned in both outcomes, so only the result code separates a pick from a
        // cancel.
        shadowOf(migration).receiveResult(pick.intent, picked ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                new Intent().setData(TREE));
        // In both outcomes the activity finishes, and the status travels in its result intent.
        assertTrue(migration.isFinishing());
        return shadowOf(migration).getResultIntent();
    }

    @Test
    public void guestFileNameFollowsTheAppId() {
        // With app id 100067 in the manifest metadata, the name carries it.
        assertEquals("guest100067.dat", MigrateGuestUtil.getGuestAccountFileName());
        // Switching the metadata app id to 100006 changes the name to guest.dat, so the name is
        // read on each call.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putInt("com.ixtefen.msdk.app_id", 100006);
        assertEquals("guest.dat", MigrateGuestUtil.getGuestAccountFileName());
    }

    @Test
    public void guestFileIsMigratedIntoTheAccountManager() throws Exception {
        // convertToGuestDat writes the content the migration parses, so writer and reader are
        // checked against each other.
        Intent result = migrate(MigrateGuestUtil.convertToGuestDat(4242L, "pw"), true);

        assertEquals(MigrateGuestUtil.SAF_WRITE_SUCCESS, result.getIntExtra(MigrateGuestUtil.KEY_SAF_PERMISSION_RET, -1));
        // The result also echoes the picked tree URI.
        assertEquals(TREE.toString(), result.getStringExtra(MigrateGuestUtil.KEY_SAF_REQ_URI));
        Account guest = AccountManager.get(app).getAccountsByType(AccountManagerHelper.ACCOUNT_TYPE)[0];
        assertEquals("4242", AccountManager.get(app).getUserData(guest, AccountManagerHelper.getInstance().getGuestUidKey()));
        assertEquals("pw", AccountManager.get(app).getUserData(guest, AccountManagerHelper.getInstance().getGuestPasswordKey()));

        // An app whose guest file, guest.dat, is named without its app id
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putInt("com.ixtefen.msdk.app_id", 100006);
        result = migrate(MigrateGuestUtil.convertToGuestDat(4343L, "pw"), true);
        assertEquals(MigrateGuestUtil.SAF_WRITE_SUCCESS, result.getIntExtra(MigrateGuestUtil.KEY_SAF_PERMISSION_RET, -1));
        // Reading through the earlier Account handle shows the guest uid is now 4343.
        assertEquals("4343", AccountManager.get(app).getUserData(guest, AccountManagerHelper.getInstance().getGuestUidKey()));
    }

    @Test
    public void refusedPickAndFileWithoutKeysFail() throws Exception {
        String guestDat = MigrateGuestUtil.convertToGuestDat(1L, "pw");
        assertEquals(MigrateGuestUtil.SAF_PERMISSION_REFUSED,
                migrate(guestDat, false).getIntExtra(MigrateGuestUtil.KEY_SAF_PERMISSION_RET, -1));
        // A guest_account_info object without uid or password keys is reported as a write failure.
        assertEquals(MigrateGuestUtil.SAF_WRITE_FAILED,
                migrate("{\"guest_account_info\":{}}", true).getIntExtra(MigrateGuestUtil.KEY_SAF_PERMISSION_RET, -1));
        // Neither failure leaves an account of the SDK's type behind.
        assertEquals(0, AccountManager.get(app).getAccountsByType(AccountManagerHelper.ACCOUNT_TYPE).length);
    }

    @Test
    public void guestFileKeysAreTheAccountKeysInBothEnvironments() throws Exception {
        try {
            // The keys depend on the environment, so each GGEnvironment is checked, and finally
            // restores production for other tests.
            for (SDKConstants.GGEnvironment environment : SDKConstants.GGEnvironment.values()) {
                SDKConstants.setEnvironment(environment);
                JSONObject info = new JSONObject(MigrateGuestUtil.convertToGuestDat(7L, "pw")).getJSONObject("guest_account_info");
                assertEquals("7", info.getString(AccountManagerHelper.getInstance().getGuestUidKey()));
                assertEquals("pw", info.getString(AccountManagerHelper.getInstance().getGuestPasswordKey()));
            }
        } finally {
            SDKConstants.setEnvironment(SDKConstants.GGEnvironment.PRODUCTION);
        }
    }

    @Test
    public void authenticatorServiceIsDeclaredAndBindsTheAuthenticator() throws Exception {
        // The authenticator action, limited to this package, must resolve to the declared service.
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        assertEquals(AccountAuthenticatorService.class.getName(),
                app.getPackageManager().queryIntentServices(bind, 0).get(0).serviceInfo.name);

        IBinder binder = Robolectric.buildService(AccountAuthenticatorService.class).create().get().onBind(bind);
        // The descriptor shows that onBind returns the platform's account-authenticator binder.
        assertEquals("android.accounts.IAccountAuthenticator", binder.getInterfaceDescriptor());
    }
}
