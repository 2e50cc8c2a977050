/*
 * Checked exception that carries one ErrorMessage constant for getErrorMessage; the two-argument
 * constructor also keeps the failure that led to it, which callers can read back through getCause.
 */
package com.alibaba.apigateway;

import com.alibaba.apigateway.enums.ErrorMessage;

/**
 * The ErrorMessage's text is the exception's message.
 */
public class ApiInvokeException extends Exception {

    private final ErrorMessage errorMessage;

    public ApiInvokeException(ErrorMessage errorMessage) {
        super(errorMessage.getMessage());
        this.errorMessage = errorMessage;
    }

    public ApiInvokeException(Throwable cause, ErrorMessage errorMessage) {
        super(errorMessage.getMessage(), cause);
        this.errorMessage = errorMessage;
    }

    public ErrorMessage getErrorMessage() {
        return errorMessage;
    }
}
