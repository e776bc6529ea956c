/*
 * Maps each supported statistics backend, currently only Toutiao, to its implementing class,
 * returned by getClz.
 */
package com.mivivan.sdk.Datastatistic;

public enum DataType {
    Toutiao(Toutiao.class);
    final Class<? extends IDataStatistic> clzz;
    DataType(Class<? extends IDataStatistic>clz)
    {
        clzz = clz;
    }
    public Class<? extends IDataStatistic> getClz()
    {
        return clzz;
    }
}
