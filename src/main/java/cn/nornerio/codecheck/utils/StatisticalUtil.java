/*
 * Counts processed files and requests from any thread and writes the counts of each interval as
 * one CSV row. acceptFile and acceptRequest bump two static atomic counters; initTimer, marked
 * @PostConstruct on this Spring component, schedules the drain task on a one-thread executor,
 * first after 60 seconds and then every 60. Each drain reads and zeroes both counters, and
 * appendLog rewrites the whole per-day file with the new row appended.
 */
package cn.nornerio.codecheck.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StatisticalUtil {
    private static final Logger log = LoggerFactory.getLogger(StatisticalUtil.class);

    //初始化一个原子操作累加器，实现线程安全的累加操作，使用原子操作累加器可以保证在多线程环境下累加器的值的正确性，适用于高并发场景
    private static final AtomicLong totalFile = new AtomicLong(0);
    private static final AtomicInteger totalRequest = new AtomicInteger(0);

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static final SimpleDateFormat sdfFormatDay = new SimpleDateFormat("yyyy-MM-dd");


    public static void acceptFile() {
        totalFile.getAndIncrement();
    }

    public static void acceptRequest() {
        totalRequest.getAndIncrement();
    }


    /**
     * 启动定时统计任务
     */
    @PostConstruct
    public static void initTimer() {
        //创建一个具备定时执行和延时执行功能的线程池
        ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
        //首次执行的延迟时间,每次任务开始执行到下一次任务开始执行的时间间隔
        scheduledExecutorService.scheduleAtFixedRate(timerTask(), 60, 60, TimeUnit.SECONDS);
    }


    /**
     * 定时任务：取出并清零本周期的请求数和文件数，有数据时写入统计日志
     */
    public static TimerTask timerTask() {
        // Used only as a Runnable; scheduleAtFixedRate runs it on the executor thread, not on a
        // java.util.Timer.
        return new TimerTask() {
            @Override
            public final void run() {
                long fileCount = totalFile.get();
                totalFile.set(0);
                int requestCount = totalRequest.get();
                totalRequest.set(0);
                // Intervals with no activity write nothing; a row is minute, requests, files, so 3
                // requests and 12 files give "<minute>,3,12".
                if (fileCount != 0 || requestCount != 0)
                    appendLog(sdf.format(new Date()) + "," + requestCount + "," + fileCount);
            }
        };
    }

    public static void appendLog(String message) {
        PrintWriter pw = null;
        try {
            // 指定文件名
            String filePath = "/home/sca/codeCheck/engine-statical/statical." + sdfFormatDay.format(new Date()) + ".csv";

            File f = new File(filePath);
            // 创建父目录
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
            // 创建文件
            if (!f.exists()) {
                f.createNewFile();
            }

            StringBuilder allLogs = StatisticalUtil.readCsvByBufferedReader(f);
            // An empty or newly created file gets the header line first.
            if (StringUtils.isEmpty(allLogs.toString())) {
                allLogs.append("服务当前分钟,处理的请求数为,处理的文件数为");
                allLogs.append("\n");
            }
            allLogs.append(message);

            // The file is overwritten with all prior lines plus the new row; the reader ends every
            // line with a newline and println adds one, so "h\nr1\n" becomes "h\nr1\nr2\n" with no
            // blank lines.
            pw = new PrintWriter(f, "GB2312");
            pw.println(allLogs.toString());
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    /**
     * Returns every line of the file followed by a newline, decoded as GB2312 like the writer
     * encodes it; on an IOException it returns whatever was read before the failure.
     */
    public static StringBuilder readCsvByBufferedReader(File file) {
        StringBuilder allLogs = new StringBuilder();
        InputStreamReader reader = null;
        BufferedReader br = null;

        file.setReadable(true);
        file.setWritable(true);
        try {
            reader = new InputStreamReader(new FileInputStream(file), "GB2312");
            br = new BufferedReader(reader);
            String line;
            while ((line = br.readLine()) != null) {
                // 一次读入一行，直到读入null为文件结束
                allLogs.append(line);
                allLogs.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 关闭流
            try {
                if (reader != null) reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (br != null) br.close();
            } catch (IOException el) {
                el.printStackTrace();
            }
        }
        return allLogs;
    }


}
