/*
 * Renders a layered parallax wallpaper with OpenGL ES 2.0: the images named through setImagePaths
 * are cropped into 2048-pixel square textures, and each frame draws them back to front as quads in
 * a perspective view whose camera moves with tilt data read from a FrameSource. The surface
 * callbacks drive setup. onSurfaceCreated sets blend and culling state and tries initGl;
 * onSurfaceChanged builds the projection, reads the effect strength, primes the tilt source, runs
 * initGl if it has not yet run, and then notifies the ReadyListener. initGl proceeds only once
 * paths are set, so setImagePaths must be called before the surface callbacks for anything to
 * draw. Layers whose image is 4096 pixels wide carry a displacement map in their right half and
 * are drawn with a second shader program.
 */
package com.talmeria.magicwallpaper.wallpaper.board.video.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView.Renderer;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.text.TextUtils;
import android.util.Log;

import com.talmeria.magicwallpaper.wallpaper.board.video.Analytics;
import com.talmeria.magicwallpaper.wallpaper.board.video.ConfigFlags;
import com.talmeria.magicwallpaper.wallpaper.board.video.ParallaxPrefs;
import com.talmeria.magicwallpaper.wallpaper.board.video.sensor.FrameSource;
import com.talmeria.magicwallpaper.wallpaper.board.video.sensor.GyroState;
import com.talmeria.magicwallpaper.wallpaper.board.video.event.TexturesLoadedEvent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.greenrobot.eventbus.EventBus;

import static android.opengl.GLES20.*;
import static android.opengl.Matrix.*;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;

/**
 * The Renderer callbacks run on the GLSurfaceView render thread, where a GL context is current;
 * the GL work in initGl, loadTextures and the draw methods depends on that.
 */
class WallpaperRenderer implements Renderer {
    public static final String TAG = WallpaperRenderer.class.getSimpleName();
    /**
     * Selects how drawLayer and drawMaskedLayer place a layer: DISCRETE adds the offset to depth,
     * CONTINUOUS adds it to x, and SHAKE keeps each layer at a fixed depth.
     */
    private static final int DRAW_MODE_DISCRETE = 0;
    private static final int DRAW_MODE_CONTINUOUS = 1;
    private static final int DRAW_MODE_SHAKE = 2;
    /**
     * Plain textured quad; the discard drops fully transparent texels so they write nothing,
     * leaving layers drawn earlier visible through them.
     */
    private static final String fragmentShaderCode =
            "precision mediump float; " +
                    "varying vec2 vTextureCoord; " +
                    "uniform sampler2D sTexture; " +
                    "void main() { " +
                    "  gl_FragColor = texture2D(sTexture, vTextureCoord); " +
                    "if(gl_FragColor.a == 0.0){discard;} " +
                    "} ";
    private static final String vertexShaderCode =
            "uniform mat4 uMVPMatrix; " +
                    "attribute vec4 aPosition; " +
                    "attribute vec2 aTextureCoord; " +
                    "varying vec2 vTextureCoord; " +
                    "void main() { " +
                    " gl_Position = uMVPMatrix * aPosition;  " +
                    " vTextureCoord = aTextureCoord; " +
                    "} ";
    /**
     * Reads the mask texture's green channel and shifts the colour lookup by mGyro scaled by it,
     * so green 0 stays still and green 1 moves by the full offset. Example: mGyro (0.02, -0.01)
     * with green 0.5 samples the colour at u + 0.01, v - 0.005.
     */
    private static final String maskFragmentShaderCode =
            "precision mediump float; " +
                    "varying vec2 vTextureCoord; " +
                    "uniform sampler2D sTexture; " +
                    "uniform sampler2D fTexture; " +
                    "uniform vec2 mGyro; " +
                    "void main() { " +
                    "  vec4 mapColor = texture2D(fTexture, vTextureCoord); " +
                    "  vec2 displacement = vec2(mGyro * mapColor.g) ; " +
                    "  gl_FragColor = texture2D(sTexture, vTextureCoord+displacement); " +
                    "if(gl_FragColor.a == 0.0){discard;} " +
                    "} ";
    /**
     * Passes texture coordinates through unchanged; all displacement happens in the fragment
     * stage.
     */
    private static final String maskVertexShaderCode =
            "uniform mat4 uMVPMatrix; " +
                    "attribute vec4 aPosition; " +
                    "attribute vec2 aTextureCoord; " +
                    "varying vec2 vTextureCoord; " +
                    "varying vec2 mGyro; " +
                    "void main() { " +
                    "  gl_Position = uMVPMatrix * aPosition; " +
                    "  vTextureCoord = aTextureCoord; " +
                    "} ";
    private final Context context;
    /**
     * Column-major 4x4 matrices for android.opengl.Matrix; mvpMatrix is rebuilt for every layer
     * draw, and modelMatrix is reset to identity each time.
     */
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private final float[] modelMatrix = new float[16];
    /**
     * Vertex coordinate data.
     */
    private final float[] quadVertices = {
            -1.0f, 1.0f, 0.0f, 0.0f, 0.0f,
            -1.0f, -1.0f, 0.0f, 0.0f, 1.0f,
            1.0f, 1.0f, 0.0f, 1.0f, 0.0f,

            -1.0f, -1.0f, 0.0f, 0.0f, 1.0f,
            1.0f, -1.0f, 0.0f, 1.0f, 1.0f,
            1.0f, 1.0f, 0.0f, 1.0f, 0.0f
    };
    /**
     * Per-layer quad scale and z position for user images, with index 0 farthest back. With the
     * camera at z 3.25, layer 0 is 5.25 away and layer 1 is 4.25 away; 2.28/5.25 and 1.85/4.25
     * both come to about 0.43, so those two layers appear about the same size.
     */
    private final float[] scaleFactors = new float[]{2.28f, 1.85f, 1.42f};
    private final float[] depthOffsets = new float[]{-2.0f, -1.0f, -0.5f};
    /**
     * Four entries, used only for the bundled theme, which draws layers 0..3. The user-image
     * arrays have only three entries, so layer index 3 may only be drawn when defaultTheme is set.
     */
    private final float[] themeDepthOffsets = new float[]{-2.2f, -1.95f, -1.7f, -1.5f};
    /**
     * With defaultTheme set, drawLayer uses these scales in every mode, while themeDepthOffsets is
     * used only in SHAKE mode.
     */
    private final float[] themeScaleFactors = new float[]{2.35f, 2.3f, 2.2f, 2.1f};
    /**
     * Effect strength divided by 10000, set in onSurfaceChanged; it scales the tilt into camera
     * motion and per-layer shifts. The default 0.01 matches a strength of 100.
     */
    private float scale = 0.01f;
    /**
     * The camera looks from +z toward (0, 0, -1) with +y up; onSurfaceChanged resets these fields
     * to the same values.
     */
    private float upZ = 0.0f;
    private float upY = 1.0f;
    private float upX = 0.0f;
    private float centerZ = -1.0f;
    private float centerY = 0.0f;
    private float centerX = 0.0f;
    /**
     * Camera z before the tilt pulls it in; onSurfaceChanged sets it to 3.25.
     */
    private float cameraDistance;
    /**
     * Near-plane bounds passed to frustumM, computed in onSurfaceChanged from the aspect ratio.
     */
    private float frustumLeft;
    private float frustumBottom;
    private float frustumTop;
    private float frustumRight;
    private FrameSource tiltSource = null;
    /**
     * Latest tilt sample, replaced every frame; a fresh GyroState is used instead whenever there
     * is no source or reading it throws.
     */
    private GyroState tiltData = new GyroState();
    /**
     * Handed to the user-layer draws as discreteOffset; in DISCRETE mode the first layer receives
     * it negated.
     */
    private float tiltOffset = 0.0f;
    /**
     * Tilt magnitude divided by 200, subtracted from the camera z each frame.
     */
    private float tiltLength;
    /**
     * Passed to every layer draw; in SHAKE mode, movement comes only from the camera and, for
     * masked layers, from the shader displacement.
     */
    private int drawMode = DRAW_MODE_SHAKE;
    /**
     * Handles for textureProgram, looked up in initGl. getAttribLocation and getUniformLocation
     * throw if a name is missing, so any rename in the shader source must be matched there.
     */
    private int mvpMatrixUniform;
    private int texCoordAttrib;
    private int positionAttrib;
    /**
     * The same lookups for overlayProgram, plus the mask sampler and the mGyro uniform.
     */
    private int overlayMvpUniform;
    private int overlayTexCoordAttrib;
    private int overlayPositionAttrib;
    private int textureUniform;
    private int maskTextureUniform;
    private int overlayTextureUniform;
    private int gyroUniform;
    private int textureProgram;
    private int overlayProgram;
    /**
     * Four colour textures (layers 0..3) and three mask textures (user layers 0..2), allocated in
     * loadTextures and nulled by release; the draw methods return early while they are null.
     */
    private int[] textureIds;
    private int[] maskTextureIds;
    private FloatBuffer vertexBuffer;
    /**
     * Rebuilt in loadTextures to record which layers exist and which are masked; onDrawFrame reads
     * it every frame, so it relies on loadTextures having run.
     */
    private ConfigFlags themeConfig;
    private String primaryPath;
    private String secondaryPath;
    private String tertiaryPath;
    /**
     * Set by setImagePaths; initGl does nothing until it is true.
     */
    private boolean pathsSet;
    /**
     * Set once initGl runs, even if texture loading failed. While it is false, onDrawFrame draws
     * nothing and onSurfaceChanged retries initGl.
     */
    private boolean initialized = false;
    /**
     * Per-layer share of the tilt: layer 0 moves the most (0.3) and layer 2 the least (0.05).
     */
    private float[] parallaxFactors = new float[]{0.3f, 0.15f, 0.05f};
    /**
     * onSurfaceChanged copies this into a local before the null check, so a concurrent reset to
     * null between check and call cannot lead to a call on null.
     */
    public ReadyListener readyListener;

    public WallpaperRenderer(Context context) {
        this.context = context;
    }


    /**
     * Euclidean length; for example (3, 4) gives 5.
     */
    private float magnitude(float x, float y) {
        return (float) sqrt(x * x + y * y);
    }

    /**
     * Returns a compiled shader handle, or 0 if creation or compilation fails; a shader that fails
     * to compile is deleted before 0 is returned.
     */
    private int compileShader(final int shaderType, final String shaderSource) {
        int shaderHandle = glCreateShader(shaderType);

        if (shaderHandle != 0) {
            // Pass in the shader source.
            glShaderSource(shaderHandle, shaderSource);

            // Compile the shader.
            glCompileShader(shaderHandle);
            final int[] compileStatus = new int[1];
            glGetShaderiv(shaderHandle, GL_COMPILE_STATUS, compileStatus, 0);
            // If the compilation failed, delete the shader.
            if (compileStatus[0] == 0) {
                glDeleteShader(shaderHandle);
                shaderHandle = 0;
            }
        }

        return shaderHandle;
    }

    /**
     * Returns 0 on a compile failure of either shader or on a link failure, so callers cannot tell
     * which step failed.
     */
    private int createProgram(String vertexShader, String fragmentShader) {
        int vShader = compileShader(GL_VERTEX_SHADER, vertexShader);
        if (vShader == 0) {
            return 0;
        }
        int fShader = compileShader(GL_FRAGMENT_SHADER, fragmentShader);
        if (fShader == 0) {
            return 0;
        }
        int program = glCreateProgram();
        if (program != 0) {
            // Bind the vertex shader to the program.
            glAttachShader(program, vShader);
            // Bind the fragment shader to the program.
            glAttachShader(program, fShader);
            // Link the two shaders together into a program.
            glLinkProgram(program);
            int[] linkStatus = new int[1];
            glGetProgramiv(program, GL_LINK_STATUS, linkStatus, 0);
            //If the link failed, delete the program.
            if (linkStatus[0] != GL_TRUE) {
                glDeleteProgram(program);
                program = 0;
            }
        }
        return program;
    }

    /**
     * Deleting the previous set first lets loadTextures run again on a new surface without holding
     * on to the old texture names.
     */
    private void allocateTextureIds(int count) {
        if (textureIds != null) {
            glDeleteTextures(textureIds.length, textureIds, 0);
        }
        textureIds = new int[count];
        glGenTextures(count, textureIds, 0);
    }

    /**
     * Throws when the name is not an active attribute; in initGl the exception escapes before
     * loadTextures runs, leaving initialized false.
     */
    private int getAttribLocation(int program, String name) {
        int loc = glGetAttribLocation(program, name);
        if (loc == -1) {
            throw new RuntimeException("Could not get attrib location for " + name);
        }
        return loc;
    }

    /**
     * Same reuse rule as allocateTextureIds, applied to the displacement maps.
     */
    private void allocateMaskTextureIds(int count) {
        if (maskTextureIds != null) {
            glDeleteTextures(maskTextureIds.length, maskTextureIds, 0);
        }
        maskTextureIds = new int[count];
        glGenTextures(count, maskTextureIds, 0);
    }

    /**
     * Like getAttribLocation, but for uniforms; a uniform the shader compiler strips as unused
     * also returns -1 and therefore throws.
     */
    private int getUniformLocation(int program, String name) {
        int loc = glGetUniformLocation(program, name);
        if (loc == -1) {
            throw new RuntimeException("Could not get attrib location for " + name);
        }
        return loc;
    }

    /**
     * Draws a layer whose right half is its displacement map: colour on texture unit 0, map on
     * unit 1, placement as in drawLayer, and the tilt converted into the mGyro uniform. It always
     * uses the user-image scaleFactors and depthOffsets, so layer must be 0..2.
     */
    private void drawMaskedLayer(int layer, float discreteOffset, int mode) {
        if (textureIds == null || maskTextureIds == null) {
            return;
        }

        glUseProgram(overlayProgram);

        // Sampler uniforms take a texture unit number, not a texture id, so the 0 and 1 here must
        // match the glActiveTexture units.
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, textureIds[layer]);
        glUniform1i(overlayTextureUniform, 0);

        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, maskTextureIds[layer]);
        glUniform1i(maskTextureUniform, 1);

        // Prepare the triangle coordinate data
        int vertexStride = 20;
        // position() sets where glVertexAttribPointer starts reading in the client-side buffer: 0
        // for x, y, z and 3 for u, v, with the 20-byte stride advancing one vertex at a time.
        vertexBuffer.position(0);
        glVertexAttribPointer(
                overlayPositionAttrib, 3,
                GL_FLOAT, false,
                vertexStride, vertexBuffer);
        glEnableVertexAttribArray(overlayPositionAttrib);

        vertexBuffer.position(3);
        glVertexAttribPointer(overlayTexCoordAttrib, 2,
                GL_FLOAT, false,
                vertexStride, vertexBuffer);
        glEnableVertexAttribArray(overlayTexCoordAttrib);

        // Scale comes before translate, and translateM multiplies on the right. So a CONTINUOUS x
        // shift gets multiplied by the layer scale, while z does not, because the z scale is 1.
        setIdentityM(modelMatrix, 0);
        float f = scaleFactors[layer];
        scaleM(modelMatrix, 0, f, f, 1.0f);

        switch (mode) {
            case DRAW_MODE_DISCRETE:
                translateM(modelMatrix, 0, 0.0f, 0.0f, depthOffsets[layer] + discreteOffset);
                break;

            case DRAW_MODE_CONTINUOUS:
                translateM(modelMatrix, 0, parallaxFactors[layer] * discreteOffset, 0.0f, depthOffsets[layer]);
                break;
            case DRAW_MODE_SHAKE:
                translateM(modelMatrix, 0, 0.0f, 0.0f, depthOffsets[layer]);
                break;
        }

        // mvp = projection * view * model, so the model placement is applied to vertices first.
        multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);
        glUniformMatrix4fv(overlayMvpUniform, 1, false, mvpMatrix, 0);

        // Converts the tilt into a texture-space shift: x = 10 on layer 0 with scale 0.01 gives 10
        // * 0.3 * 0.01 / 1.5 = 0.02 of the texture width. y is negated to match v running opposite
        // to y in quadVertices.
        float normalizedX = tiltData.getX() * parallaxFactors[layer] * scale / 1.5f;
        float normalizedY = -(tiltData.getY() * parallaxFactors[layer] * scale / 1.5f);
        float[] gyro = new float[]{normalizedX, normalizedY};
        glUniform2fv(gyroUniform, 1, gyro, 0);

        glDrawArrays(GL_TRIANGLES, 0, 6);
    }

    /**
     * Draws one plain layer. With defaultTheme set, it scales by themeScaleFactors, whose fourth
     * entry allows layer 3. In DISCRETE and CONTINUOUS modes the tilt moves the quad itself; SHAKE
     * keeps the quad at a fixed depth and only the camera moves.
     */
    private void drawLayer(int layer, float discreteOffset, int mode) {
        if (textureIds == null) {
            return;
        }

        glUseProgram(textureProgram);

        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, textureIds[layer]);

        // Prepare the triangle coordinate data
        int vertexStride = 20;
        vertexBuffer.position(0);
        glVertexAttribPointer(
                positionAttrib, 3,
                GL_FLOAT, false,
                vertexStride, vertexBuffer);
        glEnableVertexAttribArray(positionAttrib);

        vertexBuffer.position(3);
        glVertexAttribPointer(texCoordAttrib, 2,
                GL_FLOAT, false,
                vertexStride, vertexBuffer);
        glEnableVertexAttribArray(texCoordAttrib);

        setIdentityM(modelMatrix, 0);

        // defaultTheme picks the four-entry theme scales, which allows layer 3.
        if (themeConfig.defaultTheme) {
            float f = themeScaleFactors[layer];
            scaleM(modelMatrix, 0, f, f, 1.0f);
        } else {
            float f = scaleFactors[layer];
            scaleM(modelMatrix, 0, f, f, 1.0f);
        }

        switch (mode) {
            case DRAW_MODE_DISCRETE:
                translateM(modelMatrix, 0,
                        tiltData.getX() * parallaxFactors[layer] * scale,
                        tiltData.getY() * parallaxFactors[layer] * scale,
                        depthOffsets[layer] + discreteOffset);
                break;

            case DRAW_MODE_CONTINUOUS:
                translateM(modelMatrix, 0,
                        tiltData.getX() * parallaxFactors[layer]
                                * scale + parallaxFactors[layer] * discreteOffset,
                        tiltData.getY() * parallaxFactors[layer]
                                * scale,
                        depthOffsets[layer]);
                break;
            case DRAW_MODE_SHAKE:
                if (themeConfig.defaultTheme) {
                    translateM(modelMatrix, 0, 0.0f, 0.0f, themeDepthOffsets[layer]);
                } else {
                    translateM(modelMatrix, 0, 0.0f, 0.0f, depthOffsets[layer]);
                }
                break;
        }

        multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);
        glUniformMatrix4fv(mvpMatrixUniform, 1, false, mvpMatrix, 0);
        // Unit 0 matches the GL_TEXTURE0 bind above.
        glUniform1i(textureUniform, 0);

        glDrawArrays(GL_TRIANGLES, 0, 6);
    }

    /**
     * Decodes each image path, or the bundled assets when no primary path is set, uploads the
     * textures and then posts TexturesLoadedEvent. themeConfig is rebuilt first so flags from an
     * earlier load do not carry over.
     */
    private void loadTextures() {
        allocateTextureIds(4);
        allocateMaskTextureIds(3);
        Bitmap bitmap;
        themeConfig = new ConfigFlags();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads just the dimensions; the same options object is reused for
        // each path, so each check sees the file just decoded.
        options.inJustDecodeBounds = true;

        // Layer identification, check for mask image.
        if (TextUtils.isEmpty(primaryPath))
            themeConfig.defaultTheme = true;
        else {
            BitmapFactory.decodeFile(primaryPath, options);
            // A width of exactly 4096 marks an image holding colour in its left 2048 pixels and
            // the displacement map in its right 2048, matching the uploadTexture crop; any other
            // width is treated as a plain layer.
            if (options.outWidth == 4096)
                themeConfig.firstLayerMasked = true;

            if (!TextUtils.isEmpty(secondaryPath)) {
                themeConfig.hasSecondLayer = true;
                BitmapFactory.decodeFile(secondaryPath, options);
                if (options.outWidth == 4096)
                    themeConfig.secondLayerMasked = true;
            }
            if (!TextUtils.isEmpty(tertiaryPath)) {
                themeConfig.hasThirdLayer = true;
                BitmapFactory.decodeFile(tertiaryPath, options);
                if (options.outWidth == 4096)
                    themeConfig.thirdLayerMasked = true;
            }
        }

        // Start Processing
        if (themeConfig.defaultTheme) {  // Default Image
            // The bundled theme has four layers, a JPEG plus three PNGs, each uploaded from its
            // top-left 2048 square into textureIds 0..3; no mask textures are uploaded.
            Log.e(TAG, "default theme");
            InputStream bg = null;
            try {
                bg = context.getAssets().open("flower.jpg");
                bitmap = BitmapFactory.decodeStream(bg);
            } catch (IOException e) {
                e.printStackTrace();
                Analytics.logEvent("decode_def_fail0");
                bitmap = null;
            } finally {
                try {
                    bg.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            uploadTexture(GL_TEXTURE0, textureIds[0], 0, bitmap);  // Upload Background
            bitmap.recycle();

            try {
                bg = context.getAssets().open("flower1.png");
                bitmap = BitmapFactory.decodeStream(bg);

            } catch (IOException e) {
                e.printStackTrace();
                Analytics.logEvent("decode_def_fail1");
            } finally {
                try {
                    bg.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            uploadTexture(GL_TEXTURE0, textureIds[1], 0, bitmap);  // Upload first layer
            bitmap.recycle();

            try {
                bg = context.getAssets().open("flower2.png");
                bitmap = BitmapFactory.decodeStream(bg);

            } catch (IOException e) {
                e.printStackTrace();
                Analytics.logEvent("decode_def_fail2");
            } finally {
                try {
                    bg.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            uploadTexture(GL_TEXTURE0, textureIds[2], 0, bitmap);  // Upload second layer
            bitmap.recycle();

            try {
                bg = context.getAssets().open("flower3.png");
                bitmap = BitmapFactory.decodeStream(bg);

            } catch (IOException e) {
                e.printStackTrace();
                Analytics.logEvent("decode_def_fail3");
            } finally {
                try {
                    bg.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            uploadTexture(GL_TEXTURE0, textureIds[3], 0, bitmap);  // Upload third layer
            bitmap.recycle();
        } else {

            // First layer load and masking
            bitmap = BitmapFactory.decodeFile(primaryPath);
            // The left half is uploaded as colour; a masked image also uploads its right half
            // (passing layer 1 means x offset 2048) to the matching mask texture on unit 1. A null
            // decode skips the upload while the flags still mark the layer present.
            if (bitmap != null) {
                uploadTexture(GL_TEXTURE0, textureIds[0], 0, bitmap);
                if (themeConfig.firstLayerMasked)
                    uploadTexture(GL_TEXTURE1, maskTextureIds[0], 1, bitmap);
                bitmap.recycle();
            }

            // Second Layer load and masking
            if (themeConfig.hasSecondLayer) {
                bitmap = BitmapFactory.decodeFile(secondaryPath);
                if (bitmap != null) {
                    uploadTexture(GL_TEXTURE0, textureIds[1], 0, bitmap);
                    if (themeConfig.secondLayerMasked)
                        uploadTexture(GL_TEXTURE1, maskTextureIds[1], 1, bitmap);
                    bitmap.recycle();
                }
            }
            if (themeConfig.hasThirdLayer) {
                bitmap = BitmapFactory.decodeFile(tertiaryPath);
                if (bitmap != null) {
                    uploadTexture(GL_TEXTURE0, textureIds[2], 0, bitmap);
                    if (themeConfig.thirdLayerMasked)
                        uploadTexture(GL_TEXTURE1, maskTextureIds[2], 1, bitmap);
                    bitmap.recycle();
                }
            }
        }

        // An exception earlier in this method skips this post; initGl catches it.
        EventBus.getDefault().post(new TexturesLoadedEvent());
    }

    /**
     * Compiles both programs, looks up their handles, fills the vertex buffer and loads the
     * textures. It is called from onSurfaceCreated and, while initialized is false, from
     * onSurfaceChanged, so it runs again after release or when the paths arrive late. Handle
     * lookups throw out of this method; texture failures are caught and only logged.
     */
    private void initGl() {
        // Nothing to load until the image paths have been set
        if (!pathsSet)
            return;

        textureProgram = createProgram(vertexShaderCode, fragmentShaderCode);
        // Get handle to position & etc. information within the shaders.
        positionAttrib = getAttribLocation(textureProgram, "aPosition");
        texCoordAttrib = getAttribLocation(textureProgram, "aTextureCoord");
        mvpMatrixUniform = getUniformLocation(textureProgram, "uMVPMatrix");
        textureUniform = getUniformLocation(textureProgram, "sTexture");
        // Parallax program
        overlayProgram = createProgram(maskVertexShaderCode, maskFragmentShaderCode);
        overlayPositionAttrib = getAttribLocation(overlayProgram, "aPosition");

        overlayTexCoordAttrib = getAttribLocation(overlayProgram, "aTextureCoord");
        overlayMvpUniform = getUniformLocation(overlayProgram, "uMVPMatrix");
        overlayTextureUniform = getUniformLocation(overlayProgram, "sTexture");
        maskTextureUniform = getUniformLocation(overlayProgram, "fTexture");
        gyroUniform = getUniformLocation(overlayProgram, "mGyro");

        // A direct buffer in native byte order, 4 bytes per float, because GL reads client-side
        // vertex arrays from native memory; put leaves the position at the end, so it is reset to
        // 0.
        vertexBuffer = ByteBuffer.allocateDirect(quadVertices.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(quadVertices).position(0);

        // Load all the textures here
        // Get handles to application images
        try {
            loadTextures();
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.logEvent("initResErr");
        }
        initialized = true;
    }

    /**
     * Crops the 2048 x 2048 square starting at x = layer * 2048 and uploads it as level 0 of
     * textureId on the given unit; a 4096-wide image thus yields its colour half for layer 0 and
     * its mask half for layer 1. If the bitmap is smaller than the crop, createBitmap throws, the
     * exception is caught here, and the texture gets no data.
     */
    private void uploadTexture(int textureChannel, int textureId, int layer, Bitmap bitmap) {
        int xOffset = layer * 2048;
        try {
            Bitmap newBitmap = Bitmap.createBitmap(bitmap, xOffset, 0, 2048, 2048);

            // Bind the appropriate texture
            glActiveTexture(textureChannel);  // Masking should be set to texture1.
            glBindTexture(GL_TEXTURE_2D, textureId);

            // Set texture parameters
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);

            // Load the texture data into the texture
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, newBitmap, 0);

            newBitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This source is primed in onSurfaceChanged and polled in onDrawFrame.
     */
    public void setTiltSource(FrameSource frameSource) {
        tiltSource = frameSource;
    }

    /**
     * Issues GL calls, so the GL context must be current on the calling thread. Clearing
     * initialized makes onDrawFrame skip, and the next onSurfaceChanged runs initGl again.
     */
    public void release() {
        initialized = false;
        try {
            glDeleteProgram(textureProgram);
            glDeleteProgram(overlayProgram);
            if (textureIds != null) {
                glDeleteTextures(textureIds.length, textureIds, 0);
                textureIds = null;
            }
            if (maskTextureIds != null) {
                glDeleteTextures(maskTextureIds.length, maskTextureIds, 0);
                maskTextureIds = null;
            }
            vertexBuffer.clear();
            vertexBuffer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stores the paths; they are read when initGl runs loadTextures. An empty or null bgPath
     * selects the bundled theme, and empty mid or front paths leave those layers out.
     */
    public void setImagePaths(String bgPath, String midPath, String frontPath) {
        primaryPath = bgPath;
        secondaryPath = midPath;
        tertiaryPath = frontPath;
        pathsSet = true;
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Skips until initGl has run, and also while textures are released.
        if (!initialized || textureIds == null) {
            return;
        }


        if (tiltSource != null) {
            try {
                tiltData = tiltSource.getGyroState(false);

            } catch (Exception ex) {
                tiltData = new GyroState();
            }

        } else
            tiltData = new GyroState();


        // The camera follows the tilt: eye x and y are tilt * scale * 1.5, and eye z moves in by
        // the tilt length / 200. Example: tilt (3, 4) with scale 0.01 puts the eye at (0.045,
        // 0.06, 3.225).
        tiltLength = magnitude(tiltData.getX(), tiltData.getY()) / 200.0f;
        setLookAtM(viewMatrix, 0,
                tiltData.getX() * scale * 1.5f, tiltData.getY() * scale * 1.5f, cameraDistance - tiltLength,
                centerX, centerY, centerZ,
                upX, upY, upZ);
        // Layers are drawn back to front, layer 0 first; with depth testing off, each later draw
        // covers the earlier ones wherever its texels are not discarded.
        try {
            if (themeConfig.defaultTheme) {
                drawLayer(0, 0.0f, drawMode);
                drawLayer(1, 0.0f, drawMode);
                drawLayer(2, 0.0f, drawMode);
                drawLayer(3, 0.0f, drawMode);
            } else {
                // A user layer goes through the masked program only when its image was 4096 wide;
                // in DISCRETE mode the first layer gets the offset negated and a masked second
                // layer gets none.
                if (themeConfig.firstLayerMasked) {
                    drawMaskedLayer(0, drawMode == DRAW_MODE_DISCRETE ? -tiltOffset : tiltOffset, drawMode);
                } else {
                    drawLayer(0, -tiltOffset, drawMode);
                }

                if (themeConfig.hasSecondLayer) {
                    if (themeConfig.secondLayerMasked)
                        drawMaskedLayer(1, drawMode == DRAW_MODE_DISCRETE ? 0.0f : tiltOffset, drawMode);
                    else
                        drawLayer(1, 0.0f, drawMode);
                }
                if (themeConfig.hasThirdLayer) {
                    if (themeConfig.thirdLayerMasked)
                        drawMaskedLayer(2, tiltOffset, drawMode);
                    else
                        drawLayer(2, tiltOffset, drawMode);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.logEvent("drawErr");
        }
    }

    /**
     * Rebuilds the projection and camera for the new size, reads the effect strength, primes the
     * tilt source, runs initGl if needed, and then notifies readyListener.
     */
    @Override
    public void onSurfaceChanged(GL10 unused, int w, int h) {
        scale = ParallaxPrefs.getInstance().getEfStrength() / 10000.0f;

        glViewport(0, 0, w, h);
        float ratio = (float) w / h;

        cameraDistance = 3.25f;

        // The longer screen axis spans -top..top of the near plane and the shorter one is narrowed
        // by the ratio: ratio 0.5 puts the right edge at half of top, while ratio 2 keeps the
        // right edge at top and halves the height.
        if (ratio < 1.0f) {
            frustumTop = (float) (tan(9.676708558846053E06) * 1.036831949E09);
            frustumBottom = -frustumTop;
            frustumLeft = ratio * frustumBottom;
            frustumRight = ratio * frustumTop;
        }

        if (ratio >= 1.0f) {
            frustumTop = (float) (tan(9.676708558846053E06) * 1.036831949E09) / ratio;
            frustumBottom = -frustumTop;
            frustumLeft = ratio * frustumBottom;
            frustumRight = ratio * frustumTop;
        }


        // Near plane 0.9 and far plane 50 bracket the layers, which sit about 3.7 to 5.5 units
        // from the camera.
        Matrix.frustumM(projectionMatrix, 0, frustumLeft, frustumRight, frustumBottom, frustumTop, 0.9f, 50.f);


        upX = 0.0f;
        upY = 1.0f;
        upZ = 0.0f;

        centerX = 0.0f;
        centerY = 0.0f;
        centerZ = -1.0f;

        // The untilted camera is used until the first frame replaces it.
        setLookAtM(viewMatrix, 0, 0.0f, 0.0f, cameraDistance, 0.0f, 0.0f, -1.0f, 0.0f, 1.0f, 0.0f);
        // Any failure here, including an unset tiltSource, leaves a default GyroState.
        try {
            tiltSource.prepare();
            tiltData = tiltSource.getGyroState(true);
        } catch (Exception ex) {
            tiltData = new GyroState();
            ex.printStackTrace();
        }

        if (!initialized)
            initGl();

        ReadyListener listener = readyListener;
        if (listener != null)
            listener.onReady();

        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Depth testing stays off, so draw order alone decides overlap. The blend function adds
        // the source colour unscaled and keeps the destination in proportion to what the source
        // leaves uncovered, which suits colours already multiplied by alpha. Culling back faces
        // with counter-clockwise fronts matches the winding of quadVertices.
        glEnable(GL_DITHER);
        glDisable(GL_DEPTH_TEST);
        glEnable(GL_BLEND);
        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        glEnable(GL_CULL_FACE);
        glCullFace(GL_BACK);
        glFrontFace(GL_CCW);

        // Runs only if the paths are already set; otherwise onSurfaceChanged retries it.
        initGl();
    }

    /**
     * Called from onSurfaceChanged on the GL thread, after initGl has had its chance to run.
     */
    public interface ReadyListener {
        void onReady();
    }

}
