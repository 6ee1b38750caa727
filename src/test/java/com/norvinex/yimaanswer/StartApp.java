/*
 * Runs the app interactively: main runs this class's single test under JUnit so Robolectric
 * provides Android, and exits with 0 only if the test passes. The test starts StandInServer in the
 * same JVM and launches SplashActivity. It then reads standard input until the input ends or a
 * "quit" line, hands each command to the Host and lets the app run 1.5 s afterwards.
 */
package com.norvinex.yimaanswer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import standin.StandInServer;

/**
 * 启动命令（见 README）：在 Robolectric 里从清单的启动界面 SplashActivity 运行本应用，
 * 同一 JVM 里先启动替身服务器。每到一个界面打印其名称和可见文字。
 * 标准输入逐行给出操作：tap 文字|id、type id|提示 内容、back、wait 秒、screen、code 手机号、quit。
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StandInServer.start();
        Host host = new Host(System.out);
        host.launch(SplashActivity.class);
        host.run(3000);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            // The split keeps at most three parts, so "type reName 小 明" types "小 明"; tap takes
            // everything after "tap ", so labels containing spaces also work.
            String[] cmd = line.trim().split(" ", 3);
            try {
                switch (cmd[0]) {
                    case "tap": host.tap(line.trim().substring(4)); break;
                    case "type": host.type(cmd[1], cmd.length > 2 ? cmd[2] : ""); break;
                    case "back": host.back(); break;
                    // Fractional seconds are allowed: "wait 0.5" runs 500 ms.
                    case "wait": host.run((long) (Double.parseDouble(cmd[1]) * 1000)); break;
                    case "screen": System.out.println(host.describe(host.top())); break;
                    case "code": System.out.println("验证码：" + StandInServer.lastCode(cmd[1])); break;
                    default: System.out.println("? tap|type|back|wait|screen|code|quit");
                }
                host.run(1500);
            } catch (AssertionError e) {
                System.out.println(e.getMessage());
            }
        }
    }
}
