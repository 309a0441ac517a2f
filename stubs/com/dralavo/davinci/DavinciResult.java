// Stands in for the image editor module's result (com.dralavo.davinci), not part of this repository:
// the edited picture's path, the one fact the result screen reads.
package com.dralavo.davinci;

public class DavinciResult {
    private final String resultPath;

    public DavinciResult(String resultPath) {
        this.resultPath = resultPath;
    }

    public String getResultPath() {
        return resultPath;
    }
}
