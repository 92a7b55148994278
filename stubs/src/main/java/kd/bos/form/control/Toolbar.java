// Stand-in for the host platform: a toolbar; its items are buttons.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class Toolbar extends Container {
}
