package com.vmware.vmwarebriefing.login;

import static org.junit.Assert.assertTrue;

import com.vmware.vmwarebriefing.AppDriver;
import com.vmware.vmwarebriefing.AppTest;

import org.junit.Test;

public class LoginTest extends AppTest {
    @Test
    public void passcodeTypedLeadsToTheDashboard() throws Exception {
        signIn();
        AppDriver.run(2000);
        AppDriver.screenshot(activity, "dashboard.png");
        System.out.println(texts());
        assertTrue(texts().size() > 3);
    }
}
