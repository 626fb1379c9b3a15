/*
 * Parses a humidity and temperature payload into battery level, temperature, humidity, tag and
 * random number. Only when version is 3 does it also read a temperature unit and sensor status
 * from byte 11. version is not read from the data, so setVersion must run before dealWithData for
 * that status to be decoded.
 */
package com.valnora.minewtoolsKit.frames;

import com.valnora.minewtoolsKit.enums.DeviceExceptionEnum;
import com.valnora.minewtoolsKit.enums.FrameType;
import com.valnora.minewtoolsKit.utils.LogUtil;

import java.util.Arrays;

/**
 * HT传感器数据帧
 */
public class HTFrame extends MinewFrame{

    private int version;
    private int temperatureUnit;
    private int batteryLevel;
    private float temperature;
    private float humidity;

    private int tag;
    private int randomNum;

    /**
     * Starts as NormalGood and changes only in the version 3 branch of dealWithData.
     */
    private DeviceExceptionEnum sensorStatus = DeviceExceptionEnum.NormalGood;

    public HTFrame(){
        super(FrameType.HT_FRAME);
    }

    @Override
    public void dealWithData(byte[] data) {
        // Null or empty input returns early and keeps all values from any earlier parse.
        if (data==null||data.length==0){
            return;
        }
        LogUtil.i("HTFrame", "dealWithData: "+ Arrays.toString(data));

        batteryLevel = data[0];
        // At least 5 bytes are needed here. The whole part is a signed byte and the fraction an
        // unsigned byte over 256: 25 and 0x80 give 25 + 128/256 = 25.5, while -3 and 0x40 give
        // -2.75.
        int temperatureInt = data[1];
        float temperatureFloat = ((float)(0x000000ff&data[2])/256);
        temperature = temperatureInt + temperatureFloat;

        // Humidity is built the same way from bytes 3 and 4.
        int humidityInt = data[3];
        float humidityFloat = ((float)(0x000000ff&data[4]) / 256);
        humidity = humidityInt + humidityFloat;

        tag = data[data.length-2];
        randomNum = data[data.length-1];

        // Byte 11 must exist here, so version 3 payloads need at least 12 bytes.
        if (version==3){
            // Bit 0 sets the unit and bits 1 and 2 pick the status: 0 or 1 normal, 2 or 3 sensor
            // fault, 4 or 5 screen fault, 6 or 7 both. Any other value keeps the previous unit and
            // status.
            switch (data[11]){
                case 0x00:
                case 0x01:
                    temperatureUnit = data[11];
                    sensorStatus = DeviceExceptionEnum.NormalGood;
                    break;
                case 0x02:
                    temperatureUnit = 0;
                    sensorStatus = DeviceExceptionEnum.SensorException;
                    break;
                case 0x03:
                    sensorStatus = DeviceExceptionEnum.SensorException;
                    temperatureUnit = 1;
                    break;
                case 0x04:
                    sensorStatus = DeviceExceptionEnum.ScreenException;
                    temperatureUnit = 0;
                    break;
                case 0x05:
                    sensorStatus = DeviceExceptionEnum.ScreenException;
                    temperatureUnit = 1;
                    break;
                case 0x06:
                    sensorStatus = DeviceExceptionEnum.AllException;
                    temperatureUnit = 0;
                    break;
                case 0x07:
                    sensorStatus = DeviceExceptionEnum.AllException;
                    temperatureUnit = 1;
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public boolean isSameFrame(MinewFrame frame) {
        return frame instanceof HTFrame;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public float getTemperature() {
        return temperature;
    }

    public float getHumidity() {
        return humidity;
    }


    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getRandomNum() {
        return randomNum;
    }

    public void setRandomNum(int randomNum) {
        this.randomNum = randomNum;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }


    public int getTemperatureUnit() {
        return temperatureUnit;
    }

    public DeviceExceptionEnum getSensorStatus() {
        return sensorStatus;
    }

    @Override
    public String toString() {
        return "HTFrame{" +
                "version=" + version +
                ", temperatureUnit=" + temperatureUnit +
                ", batteryLevel=" + batteryLevel +
                ", temperature=" + temperature +
                ", humidity=" + humidity +
                ", sensorStatus=" + sensorStatus +
                '}';
    }
}
