// Stand-in for Orion Symphonia 3 (HL7 / flat file message toolkit): not served by any registry; only the members this project calls.
package com.orion.symphonia3;

import java.util.ArrayList;
import java.util.List;

/**
 * The faults found when a message was validated.
 */
public class ValidationErrorCollection {

    private final List<ValidationError> errors = new ArrayList<ValidationError>();

    public void add(ValidationError error) {
        errors.add(error);
    }

    public int count() {
        return errors.size();
    }

    public ValidationError item(int index) {
        return errors.get(index);
    }
}
