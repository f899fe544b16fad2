/*
 * Maps each DeviceRatioDetector.DeviceRatio ordinal to a case number for switching on the ratio:
 * 4:3 is 1, 16:9 is 2, 20:9 is 3, and any other constant stays 0.
 */
package app.dialog;

import app.movie.controller.DeviceRatioDetector;

public final class DeviceRatioSwitchMap {

	public static final int[] $SwitchMap$app$device$ratio$DeviceRatioHelper$DeviceRatio = new int[DeviceRatioDetector.DeviceRatio.values().length];

	static {
		$SwitchMap$app$device$ratio$DeviceRatioHelper$DeviceRatio[DeviceRatioDetector.DeviceRatio.DEVICE_RATIO_4TO3.ordinal()] = 1;
		$SwitchMap$app$device$ratio$DeviceRatioHelper$DeviceRatio[DeviceRatioDetector.DeviceRatio.DEVICE_RATIO_16TO9.ordinal()] = 2;
		$SwitchMap$app$device$ratio$DeviceRatioHelper$DeviceRatio[DeviceRatioDetector.DeviceRatio.DEVICE_RATIO_20TO9.ordinal()] = 3;
	}

}
