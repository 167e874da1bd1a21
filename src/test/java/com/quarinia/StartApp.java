package com.quarinia;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.AddressBook;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone's launcher does and prints each screen it reaches (not a test; run by
 * the README's start command). System properties: quarinia.server (a running stand-in, else one
 * is started in-process), quarinia.sim (SIM country, default "in"), quarinia.contacts (the address
 * book, "Name:number;Name:number"), quarinia.account (a mobile number: that account is activated
 * through the app's own screens first, with the name quarinia.name).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone.setUp(System.getProperty("quarinia.sim", "in"));
        for (String row : System.getProperty("quarinia.contacts", "Asha:9876500001;Ravi:+91 98765 00002").split(";"))
            if (row.contains(":"))
                AddressBook.add(row.split(":")[0], row.split(":")[1], android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        System.out.println("Chat server: " + Phone.server);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        Activity screen = show(Phone.open(launcher));
        String account = System.getProperty("quarinia.account");
        while (true) {
            if (screen instanceof CheckMobileNoActivity && account != null) {
                ((EditText) screen.findViewById(R.id.etMobileNo)).setText(account);
                screen.findViewById(R.id.btnProceed).performClick();
            } else if (screen instanceof GetProfileDetailsActivity && account != null) {
                ((EditText) screen.findViewById(R.id.etProfileName)).setText(System.getProperty("quarinia.name", "Asha"));
                screen.findViewById(R.id.btnProceed).performClick();
            } else if (!(screen instanceof SplashActivity || screen instanceof LoadingActivity)) {
                break;
            }
            screen = show(Phone.open(Phone.nextStarted(screen)));
        }
        Phone.startServices();
        Phone.waitFor("the screen to settle", () -> true);
        show(screen);
    }

    private static Toast lastToast;

    private static Activity show(Activity screen) {
        System.out.println(Phone.screen(screen));
        if (ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        return screen;
    }

    @After
    public void tearDown() throws InterruptedException {
        Phone.tearDown();
    }
}
