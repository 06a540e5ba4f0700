/*
 * Launches the app as a device would: binds DriveNowService, finds the launcher activity through
 * the package manager's launch intent, takes it through create, start and resume, prints the
 * installed asset version and renders the window into a PNG. bindDriveNowService is shared with
 * HostedApp so every test launch finds the service bound.
 */
package com.sydelio.weatherroute;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric is the host. Launches the manifest's launcher activity through create,
 * start and resume, prints the app's log and writes a screenshot to target/launch.png.
 * Run with: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /** The system's part in binding: creates DriveNowService and hands its binder to bindService. */
    static ServiceController<DriveNowService> bindDriveNowService() {
        // The service is created but not started; its binder from onBind is registered so a
        // bindService for this component connects to it.
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<DriveNowService> service = Robolectric.buildService(DriveNowService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DriveNowService.class), service.get().onBind(new Intent(app, DriveNowService.class)));
        return service;
    }

    @Test
    public void launch() throws Exception {
        // Sends Log output to stdout so the run prints the app's log.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        bindDriveNowService();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class is read from the manifest's launcher entry rather than named here.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Runs posted work before the installed files are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Launch: packaged assets at version "
                + new String(Files.readAllBytes(new File(activity.getFilesDir(), "release/version.txt").toPath())));

        // The decor view gets an exact 480 by 800 measure and layout, as nothing sizes it
        // otherwise; native graphics mode lets draw produce real pixels.
        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, the project root when run
        // through mvn test.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
