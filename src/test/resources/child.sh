# Test child: keeps each line it gets in a file of its own, named after its process id, in the
# folder $1; asks for a checkpoint for each batch, then ends the batch with its status.
while read -r line; do
  echo "$line" >> "$1/$$"
  echo '{"action":"checkpoint","sequenceNumber":"7"}'
  read -r answer
  echo "$answer" >> "$1/$$"
  echo '{"action":"status","responseFor":"processRecords"}'
done
