/*
 * Checks that Preferences holds one user. saveUserInfo puts it in Preferences' static cache and on
 * MyApp.instance. getUserInfo reloads it from the saved JSON when the cache is empty. clear or
 * saving null removes it from memory and storage.
 */
package hearing.device.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import cn.sellavia.hxtws.entity.MdlUserInfo;
import cn.sellavia.hxtws.ui.MyApp;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void oneUserIsSharedSavedAndCleared() throws Exception {
        MdlUserInfo u = new MdlUserInfo();
        u.uid = "u1";
        Preferences.saveUserInfo(u);
        assertSame(u, MyApp.instance.getUserInfo());

        // A new start reads the user back from the saved JSON.
        Field cache = Preferences.class.getDeclaredField("userInfo");
        cache.setAccessible(true);
        cache.set(null, null);
        MdlUserInfo loaded = Preferences.getUserInfo();
        assertEquals("u1", loaded.uid);
        assertSame(loaded, MyApp.instance.getUserInfo());

        Preferences.putString("_ACCOUNT", "a");
        // clear removes other stored keys too, such as _ACCOUNT, not only the user.
        Preferences.clear();
        assertNull(MyApp.instance.getUserInfo());
        assertNull(Preferences.getString("_ACCOUNT"));
        Preferences.saveUserInfo(u);
        // Saving null after a real user must erase the stored JSON as well, since the reload after
        // emptying the cache finds nothing.
        Preferences.saveUserInfo(null);
        cache.set(null, null);
        assertNull(Preferences.getUserInfo());
    }
}
