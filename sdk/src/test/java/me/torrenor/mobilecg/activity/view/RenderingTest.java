package me.torrenor.mobilecg.activity.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import com.facebook.soloader.SoLoader;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.call.LiveState;
import me.torrenor.mobilecg.fragment.JumpBeautySettingFragment;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.gameengine.opengl.GLBaseRenderer;
import me.torrenor.voip.VoipImage;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderingTest {

    @Before
    public void setUp() {
        SoLoader.setInTestMode(); // the SDK starts Fresco, whose native part Robolectric lacks
        CGSDKClientImpl.getInstance().initialize(RuntimeEnvironment.getApplication(), "1001");
    }

    /** J32: a decoded frame handed to a watcher's live preview lands in its main tile (GL itself is not run). */
    @Test
    public void decodedFrameReachesTheMainTile() {
        Context context = RuntimeEnvironment.application;
        LiveState.getInstance().setRole(6);
        LiveVideoPreview preview = new LiveVideoPreview(context);
        GLSurfaceView surface = new GLSurfaceView(context);
        GLBaseRenderer renderer = new GLBaseRenderer(surface, null, false);
        preview.showPreview(new FrameLayout(context), renderer, surface);
        renderer.getListener().onSurfaceChanged(null, 320, 240);

        VoipImage image = new VoipImage();
        image.width = 4;
        image.height = 2;
        image.data = new byte[4 * 2 * 3 / 2];
        preview.onVoipDecodedDataCallback(image);

        Object view = preview.mainVideoFrame.getView()[0];
        assertEquals(4, (int) ReflectionHelpers.getField(view, "frameWidth"));
        assertEquals(2, (int) ReflectionHelpers.getField(view, "frameHeight"));
    }

    /** J32: the beauty settings in a plain activity list TemplateHandler's templates. */
    @Test
    public void beautySettingsListTemplates() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new JumpBeautySettingFragment()).commitNow();
        ShadowLooper.idleMainLooper();
        RecyclerView templates = (RecyclerView) activity.findViewById(R.id.recycle_templates);
        assertTrue(templates.getAdapter().getItemCount() > 0);
    }
}
