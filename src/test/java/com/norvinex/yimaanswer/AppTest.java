package com.norvinex.yimaanswer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** 各测试的共同起点：替身服务器已启动并清空，经由宿主操作应用自己的界面 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Host host;

    @Before
    public void startHost() {
        StandInServer.start();
        StandInServer.reset();
        host = new Host(null);
    }
}
