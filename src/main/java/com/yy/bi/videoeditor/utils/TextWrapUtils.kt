/*
 * Inserts line breaks into text, limited by a character count. wrapText picks a strategy by
 * script. Text with any Latin letter goes to wrapByWords, which breaks before a token that would
 * overflow the line. Other text goes to wrapAtNewline, which splits each newline-separated segment
 * once at the limit. Both first cut the string into tokens with the same loop.
 */
package com.yy.bi.videoeditor.utils

import java.util.regex.Pattern

class TextWrapUtils {

    companion object TextWrapper {
        /**
         * 换行切分输出处理，以\n为分隔符输出，过长的段落拆为两行
         *
         * @param lineLimit 每段最大长度，超过则强制拆分，并换行拼接
         */
        fun wrapAtNewline(srcString: String, lineLimit: Int): String {
            // A zero or negative limit turns wrapping off and returns the input as is.
            if (lineLimit <= 0) return srcString

            val resultString = StringBuilder()
            val splitStrList = ArrayList<String>()
            val splitCharList = "\n".toCharArray()

            // Each newline becomes its own token, followed by an empty token that the next
            // characters grow into; "ab\ncd" gives ["ab", "\n", "cd"], so the newlines survive
            // when the tokens are joined.
            srcString.forEachIndexed { index, char ->
                if (splitCharList.indexOf(char) > -1) {
                    //为分隔符，从单独字符串结尾添加
                    splitStrList.add("" + char)
                    if (char == '\n') {
                        splitStrList.add("")
                    }
                } else {
                    if (splitStrList.isNotEmpty()) {
                        splitStrList[splitStrList.lastIndex] = splitStrList.last() + char
                    } else {
                        splitStrList.add("" + char)
                    }
                }
            }

            // 整理 splitStr，超长的段落拆为两行
            splitStrList.forEach {
                // Only one break is inserted: with limit 3, "abcdefg" becomes "abc\ndefg", and the
                // tail is still longer than the limit.
                if (it.length > lineLimit) {
                    val str01 = it.substring(0, lineLimit)
                    val str02 = it.substring(lineLimit)
                    resultString.append("$str01\n$str02")
                } else {
                    resultString.append(it)
                }
            }
            return resultString.toString()
        }

        /**
         * 按空格、逗号、句号及换行拆分单词，当前行加上单词后超出最大长度时换行
         */
        fun wrapByWords(srcString: String, lineLimit: Int): String {
            if (lineLimit <= 0) return srcString

            val resultString = StringBuilder()
            val splitStrList = ArrayList<String>()
            val splitCharList = " ,，.。\n".toCharArray()
            // Separators other than newline start a new token with no empty token after them, so
            // the following word is appended to the separator: "hi there" gives ["hi", " there"].
            srcString.forEachIndexed { index, char ->
                if (splitCharList.indexOf(char) > -1) {
                    //为分隔符，从单独字符串结尾添加
                    splitStrList.add("" + char)
                    if (char == '\n') {
                        splitStrList.add("")
                    }
                } else {
                    if (splitStrList.isNotEmpty()) {
                        splitStrList[splitStrList.lastIndex] = splitStrList.last() + char
                    } else {
                        splitStrList.add("" + char)
                    }
                }
            }

            var lineCountIndex = 0
            splitStrList.forEach {
                //当前行长度 + 单词长度 > 最大长度，则换行
                if (lineCountIndex + it.length > lineLimit) {
                    resultString.append("\n")
                    lineCountIndex = 0
                }

                //碰到换行同样，重置统计点为0
                if (it.indexOf("\n") > -1) {
                    lineCountIndex = 0
                }

                //添加单词
                resultString.append(it)
                //无换行统计长度累加
                lineCountIndex += it.length
            }
            //去除可能存在的最后的\n
            return resultString.removeSuffix("\n").toString()
        }

        /**
         * 包含英文时按单词换行
         * 否则按换行符分段，超长段落按最大宽度拆分
         *
         */
        fun wrapText(originString: String, lineLimit: Int): String {
            //英文和中文的匹配规则
            val pattern_letter = Pattern.compile("[a-zA-Z]")
            val pattern_chinese = Pattern.compile("[\\u4E00-\\u9FA5]")

            //判断是否包含英文和中文
            val isLetter = pattern_letter.matcher(originString).find()
            val isChinese = pattern_chinese.matcher(originString).find()

            // Latin letters win whenever present, so mixed Latin and Chinese text is wrapped by
            // words.
            return when {
                //包含英文且不包含中文
                isLetter && !isChinese -> wrapByWords(originString, lineLimit)
                //不包含英文又包含中文
                !isLetter && isChinese -> wrapAtNewline(originString, lineLimit)

                //既包含有英文又包含有中文
                isLetter && isChinese -> {
                    wrapByWords(originString, lineLimit)
                }

                // 不包含有英文和中文
                else -> wrapAtNewline(originString, lineLimit)
            }

        }
    }


}
