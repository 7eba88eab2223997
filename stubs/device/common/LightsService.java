// Stand-in for the device's lights service (the device's part, not to be had here): it keeps each
// light's colour, brightness and flashing state as the calls set them; no light is driven.
package device.common;

import java.util.HashMap;
import java.util.Map;

public class LightsService extends ILightsManager.Stub {

    /** A flash mode of 0 means steady; any other mode flashes. */
    public static class Light {
        public int color;
        public int brightness;
        public boolean flashing;
        public int onMs;
        public int offMs;

        @Override
        public String toString() {
            return String.format("color=#%08x brightness=%d flashing=%b on=%dms off=%dms",
                    color, brightness, flashing, onMs, offMs);
        }
    }

    private final Map<Integer, Light> lights = new HashMap<>();

    public synchronized Light getLight(int light) {
        Light state = lights.get(light);
        if (state == null) {
            state = new Light();
            lights.put(light, state);
        }
        return state;
    }

    @Override
    public void setBrightness(int light, int brightness) {
        getLight(light).brightness = brightness;
    }

    @Override
    public void setBrightnessEx(int light, int brightness, int brightnessMode) {
        setBrightness(light, brightness);
    }

    @Override
    public void setColor(int light, int color) {
        setLightLocked(light, color, 0, 0, 0, 0);
    }

    @Override
    public void setFlashing(int light, int color, int mode, int onMs, int offMs) {
        setLightLocked(light, color, mode, onMs, offMs, 0);
    }

    @Override
    public void stopFlashing(int light) {
        getLight(light).flashing = false;
    }

    @Override
    public void pulse(int light) {
        pulseEx(light, getLight(light).color, 7);
    }

    @Override
    public void pulseEx(int light, int color, int onMs) {
        setLightLocked(light, color, 1, onMs, 0, 0);
    }

    @Override
    public void turnOff(int light) {
        setLightLocked(light, 0, 0, 0, 0, 0);
        getLight(light).brightness = 0;
    }

    @Override
    public synchronized void setLightLocked(int light, int color, int mode, int onMs, int offMs,
            int brightnessMode) {
        Light state = getLight(light);
        state.color = color;
        state.flashing = mode != 0;
        state.onMs = onMs;
        state.offMs = offMs;
    }
}
