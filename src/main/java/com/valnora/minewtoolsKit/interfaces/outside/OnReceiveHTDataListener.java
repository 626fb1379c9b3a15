package com.valnora.minewtoolsKit.interfaces.outside;

import com.valnora.minewtoolsKit.bean.HTHistoryData;

import java.util.List;

/**
 * 获取温湿度数据
 */
public interface OnReceiveHTDataListener {
    /**
     * @param startAddr      :数据在flash里面的地址
     * @param canReadDataNum :设备还剩多少没读取数据
     * @param historyDatas   :解析好的历史记录数据
     */
    public void receiverHTData(String mac, int startAddr, int canReadDataNum, List<HTHistoryData> historyDatas);
}
