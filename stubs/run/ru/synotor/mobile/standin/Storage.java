/*
 * Stand-in for the Android host (runs here only): where Robolectric 4.18.1 answers about the phone's
 * storage otherwise than Android does. Assets: AssetManager.list(folder) names the files and
 * sub-folders of that one folder, where the host names each file of a sub-folder by its path
 * ("downgrade_to_5.3.7/encrypt_firmware_0.bin") and leaves the sub-folder out. PublicDirs: a public
 * folder such as Downloads lies in the external storage, where the host puts it elsewhere (so a
 * FileProvider external-path root does not hold it).
 */
package ru.synotor.mobile.standin;

import android.content.res.AssetManager;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;

public class Storage {

    @Implements(AssetManager.class)
    public static class Assets extends ShadowArscAssetManager14 {
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws IOException {
            String[] found = ShadowArscAssetManager14.nativeList(ptr, path);
            if (found == null)
                return null;
            LinkedHashSet<String> names = new LinkedHashSet<>();
            for (String name : found)
                names.add(name.split("/")[0]);
            return names.toArray(new String[0]);
        }
    }

    @Implements(Environment.class)
    public static class PublicDirs extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            return new File(Environment.getExternalStorageDirectory(), type);
        }
    }
}
