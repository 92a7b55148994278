// Stand-in for the host platform: a button; it may run an operation of the form.
package kd.bos.form.control;

public class Button extends Control {
}
