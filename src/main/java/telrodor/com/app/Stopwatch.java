/*
 * Measures wall-clock milliseconds from start; while running, getElapsed returns now minus
 * startTime, otherwise stopTime minus startTime, which is 0 after reset.
 */
package telrodor.com.app;

public class Stopwatch {
    private long startTime = 0;
    private long stopTime = 0;
    private boolean running = false;

    public void start() {
	this.startTime = System.currentTimeMillis();
	this.running = true;
    }
    
    public void reset() {
	this.startTime = 0;
	this.stopTime = 0;
	this.running = false;
    }
    
    public boolean isRunning() {
	return this.running;
    }
    
    public long getElapsed() {
	return this.running ? System.currentTimeMillis() - this.startTime 
	    : this.stopTime - this.startTime;
    }
}
