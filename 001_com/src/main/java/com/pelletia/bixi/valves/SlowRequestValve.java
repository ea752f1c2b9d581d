/*
 * Times each request from the start time recorded on the underlying coyote request until the rest
 * of the valve chain returns. When the elapsed milliseconds exceed a configured threshold, it
 * appends a message plus the current thread's stack trace to a per-day log file. invoke runs the
 * chain in a try and measures in finally, so slow requests are logged even when a later valve
 * throws. createSlowRequestLogFile builds the dated path and creates its folder and file,
 * writeSlowRequestLogToFile appends the text, and logExceptionStack renders the trace as a string.
 */
package com.pelletia.bixi.valves;

import com.pelletia.bixi.connector.Request;
import com.pelletia.bixi.connector.Response;
import com.pelletia.inforsuite.log.logging.Log;
import com.pelletia.inforsuite.log.logging.LogFactory;
import com.pelletia.inforsuite.util.platform.ConfigAndRegisterService;
import com.pelletia.inforsuite.util.res.StringManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;

/**
 * Valve，用于计算请求花费的时间，如果超过预设值，则记录到日志文件.
 *
 */
public class SlowRequestValve extends ValveBase {

    /**
     * This instance's logger.
     */
    private static final Log log = LogFactory.getLog(SlowRequestValve.class);

    /**
     *  Use StringManager to translate messages.
     */
    private static final StringManager sm = StringManager.getManager("com.pelletia.bixi.valves");
    
    /**
     * Threshold in milliseconds; 0, the default, or any negative value turns slow-request logging
     * off.
     */
    private int slowRequestLog = 0;

    public int getSlowRequestLog() {
        return slowRequestLog;
    }

    public void setSlowRequestLog(int slowRequestLog) {
        this.slowRequestLog = slowRequestLog;
    }

    /**
     * Construct a new valve.
     */
    public SlowRequestValve() {
        super(true);
    }
    
    /**
     * 
     *此方法用于记录慢请求，如果超过slowRequestLog时间的请求，在invoke执行完成后会记录在日志中
     * 
     * @param request 请求对象
     * @param response 响应对象
     * @throws IOException
     * @throws ServletException
     * 
     */
    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException{
    	// Measured from the request's recorded start rather than from entry into this valve, so
    	// time spent in earlier valves counts too.
    	long start = request.getCoyoteRequest().getStartTime();
        // Captured before the chain runs; it labels the message with when the request began, not
        // when it was logged.
        String dateStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start);
    	try{
    		//调用invoke
    		getNext().invoke(request, response);       
    	}finally{
    		// Example: with a threshold of 3000 and a request that started 4500 ms ago, elapsed is
    		// 4500, which exceeds 3000 and is logged; exactly 3000 is not.
    		long elapsed = System.currentTimeMillis()-start;
    		if(slowRequestLog > 0){
    			if(elapsed > slowRequestLog){
    				File file = createSlowRequestLogFile();
    				StringBuffer requestUrl = request.getRequestURL();
    				// This Throwable is never thrown; it only carries a stack for the log output.
    				Throwable th = new Throwable();
    				// Message arguments in order are the thread name, request URL, start time
    				// stamp, elapsed milliseconds and thread id.
    				String msg = sm.getString("slowRequestValve.slowRequest", Thread.currentThread().getName(), requestUrl, dateStamp ,elapsed ,String.valueOf(Thread.currentThread().getId()) );
    				// The trace is replaced with the current thread's stack, whose top frame is
    				// Thread.getStackTrace itself.
    				th.setStackTrace(Thread.currentThread().getStackTrace());
    				writeSlowRequestLogToFile(msg,th,file);
    			}
    		}
    	}
    }
    /**
     * 
     *此方法判断是否存在当天日志文件，如果不存在则创建一个
     * 
     * 
     * @return File 日志文件
     * 
     */
    public static File createSlowRequestLogFile(){
    	//获取文件名的日期格式
    	SimpleDateFormat fileDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        // One file per calendar day in the default time zone, so the first slow request after
        // midnight starts a new file.
        String dateStamp = fileDateFormatter.format(new Date(System.currentTimeMillis()));
        
        //获取实例名称用于创建 日志文件存放文件夹
        String instanceName = ConfigAndRegisterService.getInstanceName();
        //创建日志文件对象
        File file = new File("inforsuite-slowRequest-" + instanceName +"/"+ "slowRequestlog." + dateStamp + ".log" );
        // The path is relative, so the folder, named after the instance, is created under the
        // process working directory.
        File fileParent = file.getParentFile();
    	if(!fileParent.exists()){
	    	// A failed mkdirs is only warned about; the file is still returned and the later write
	    	// logs its own error.
	    	if(!fileParent.mkdirs()){
	    		log.warn(sm.getString("slowRequestValve.mkdirsFail"));
	    	}
    	}
	    //判断当前时间文件是否存在
        if(!file.exists()){
	
        	try{
        		// createNewFile returns false when the file already exists, for example if another
        		// request created it after the exists check; that case is only warned about.
        		if(!file.createNewFile()){
        			log.warn(sm.getString("slowRequestValve.createNewFileFail"));
        		}
        	}catch (IOException e) {
        		log.error(e.getMessage());
            }
        }
        return file;
    }
    
    /**
     * 
     *此方法向日志文件写入日志
     * 
     * @param msg 写入日志文件的消息
     * @param th 抛出日志堆栈内容
     * @param file 日志文件对象
     * 
     */
    private static void writeSlowRequestLogToFile(String msg, Throwable th, File file){
    	StringBuilder textBuff = new StringBuilder()
    				.append(msg)
    				.append(logExceptionStack(th));
    	// getBytes() uses the platform default charset.
    	byte[] bytes = textBuff.toString().getBytes();
    	FileOutputStream fos = null;
    	try{
    		//写入模式为追加模式
    		fos = new FileOutputStream(file, true);
    		fos.write(bytes, 0, bytes.length);
    	}catch (IOException e) {
    		// Write errors are logged and swallowed so that a logging failure does not propagate
    		// out of invoke's finally block.
    		log.error("IOException: " + e.getMessage());
        }finally{  
            try{  
            	// fos stays null when the stream could not be opened, so only an opened stream is
            	// closed.
            	if (fos != null) {
                    fos.close();
                }
            }catch(IOException e){  
				log.error("IOException: " + e.getMessage());
            }
        } 
    }
    
    /**
     * 
     *此方法获得堆栈异常信息
     * 
     * @param th   异常
     * @return String 异常堆栈信息	
     * 
     */
    public static String logExceptionStack(Throwable th){
		StringWriter errorsWriter = new StringWriter();
		// printStackTrace writes the toString line followed by one "at" line per frame.
		th.printStackTrace(new PrintWriter(errorsWriter));
		return errorsWriter.toString();
	}
}
