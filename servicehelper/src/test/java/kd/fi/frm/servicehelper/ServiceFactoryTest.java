/*
 * Checks that ServiceFactory.getService rejects an unknown name with a RuntimeException whose
 * message is that name followed by a fixed suffix.
 */
package kd.fi.frm.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ServiceFactoryTest {

    @Test
    void unknownServiceNameThrowsWithItsName() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService"));
        assertEquals("NoSuchService对应的服务实现未找到", e.getMessage());
    }
}
