# Test child: keeps each line it gets in the file $1, asks for a checkpoint for each batch, then
# ends the batch with its status.
while read -r line; do
  echo "$line" >> "$1"
  echo '{"action":"checkpoint","sequenceNumber":"7"}'
  read -r answer
  echo "$answer" >> "$1"
  echo '{"action":"status","responseFor":"processRecords"}'
done
