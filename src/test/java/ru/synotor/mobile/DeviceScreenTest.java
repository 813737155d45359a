package ru.synotor.mobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.standin.AppRun;
import ru.synotor.mobile.standin.bt.StandIns;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {

    @Test
    public void tappingAFoundRegistratorConnectsAndShowsItsTabs() throws Exception {
        DeviceActivity device = User.openDevice(AppRun.start(), StandIns.REGISTRATOR);
        assertEquals("Параметры", device.pager.getAdapter().getPageTitle(0).toString());
        assertEquals("Регистратор", device.pager.getAdapter().getPageTitle(1).toString());
    }
}
