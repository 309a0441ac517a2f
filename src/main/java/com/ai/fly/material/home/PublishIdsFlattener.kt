/*
 * Merges the batches of ids into one list, keeping each id's first occurrence in order and
 * dropping repeats.
 */
package com.ai.fly.material.home

internal object PublishIdsFlattener: (List<List<Int>>) -> List<Int> {
    override fun invoke(idList : List<List<Int>>): List<Int> {
        val results = mutableListOf<Int>()


        idList.flatMap {
            it.map {id ->
                if (!results.contains(id)){
                    results.add(id)
                }
            }
        }
            return results
        }

}
